package com.b3.connector

/** Strings shared with the main app: actions, extras and receiver targets. */
object Const {
    const val MAIN_PKG = "com.b3.secure"
    const val PERM_WAKE = "com.b3.secure.permission.WAKE"
    const val ACTION_WAKE = "com.b3.secure.action.WAKE"
    const val ACTION_STATUS = "com.b3.secure.action.DELIVERY_STATUS"
    // Broadcast carrying the uid/wakeToken this connector is provisioned with.
    const val ACTION_PROVISION = "com.b3.secure.connector.PROVISION"
    const val EXTRA_UID = "uid"
    const val EXTRA_TOKEN = "wakeToken"
    const val EXTRA_CONNECTED = "connected"
    const val EXTRA_ERROR = "error"
    const val MAIN_WAKE_RECEIVER = "com.example.securep2pmessenger.service.WakeReceiver"
    const val MAIN_STATUS_RECEIVER = "com.example.securep2pmessenger.service.DeliveryStatusReceiver"

    const val WAKE_URL_BASE = "wss://ws.relay.example/wake"
}
