package com.b3.connector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the uid/wakeToken hand-off, stores it and starts the wake service.
 */
class ProvisionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != Const.ACTION_PROVISION) return

        val uid = intent.getStringExtra(Const.EXTRA_UID)
        val token = intent.getStringExtra(Const.EXTRA_TOKEN)
        if (uid.isNullOrBlank() || token.isNullOrBlank()) {
            Log.w("B3Connector", "provision missing uid/token")
            return
        }

        ConfigStore(context).save(uid, token)
        Log.i("B3Connector", "provisioned; starting wake service")
        runCatching { WakeService.start(context) }
            .onSuccess { ConfigStore(context).lastStartError = null }
            .onFailure { e ->
                Log.w("B3Connector", "wake service start REFUSED: ${e.javaClass.simpleName}: ${e.message}")
                ConfigStore(context).lastStartError = e.javaClass.simpleName
                StatusReporter.report(context, false, e.javaClass.simpleName)
            }
    }
}
