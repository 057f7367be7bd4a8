package com.b3.connector

import android.content.Context
import android.content.Intent

/**
 * Reports wake-delivery status to the main app's DeliveryStatusReceiver.
 */
object StatusReporter {

    fun report(context: Context, connected: Boolean, error: String?) {
        runCatching {
            context.sendBroadcast(
                Intent(Const.ACTION_STATUS)
                    .setClassName(Const.MAIN_PKG, Const.MAIN_STATUS_RECEIVER)
                    // Also deliver when the main app is in the stopped state.
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    .putExtra(Const.EXTRA_CONNECTED, connected)
                    .putExtra(Const.EXTRA_ERROR, error)
            )
        }
    }
}
