/*
 * Keeps one WebSocket to the relay open inside a foreground service and turns every incoming frame
 * into a permission-guarded broadcast that wakes the main package. Listener callbacks run on
 * OkHttp threads, report link state through StatusReporter, and after a close or failure post
 * connect to the main-looper handler with a growing delay. onOpen clears the failure count, and
 * onDestroy sets stopped and empties the handler so no retry follows.
 */
package com.b3.connector

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Foreground service holding the wake WebSocket open; wakes the main app when the relay speaks.
 */
class WakeService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    /**
     * Failures since the last onOpen, used as the shift count for the next delay.
     */
    @Volatile private var failures = 0
    /**
     * Set by onDestroy so a loss caused by cancelling still reports status but schedules no
     * reconnect.
     */
    @Volatile private var stopped = false

    /**
     * Internal so tests can call the callbacks directly; the same object serves every reconnect.
     */
    internal val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            failures = 0
            StatusReporter.report(this@WakeService, true, null)
        }
        override fun onMessage(webSocket: WebSocket, text: String) = wakeMain()
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = wakeMain()
        // Echoes the relay's close code to finish the close handshake; onClosed then follows and
        // schedules the retry.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost("closed $code")
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(t.javaClass.simpleName)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW))
        // Must run promptly after startForegroundService.
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setSmallIcon(R.drawable.ic_stat_connector)
            .build())
        // Repeated start commands leave an existing socket alone, and socket stays set after a
        // failure, so later reconnects come only from the retry that lost posts.
        if (socket == null) connect()
        // If the process is killed, the system recreates the service and calls this with a null
        // intent, which this method ignores.
        return START_STICKY
    }

    override fun onDestroy() {
        stopped = true
        handler.removeCallbacksAndMessages(null)
        socket?.cancel()
        super.onDestroy()
    }

    private fun connect() {
        val cfg = ConfigStore(this)
        // Both values are percent-encoded, so a uid "u 1" and token "t&1" each arrive as one query
        // parameter.
        val url = "${Const.WAKE_URL_BASE}?${Const.EXTRA_UID}=${Uri.encode(cfg.uid)}" +
            "&${Const.EXTRA_TOKEN}=${Uri.encode(cfg.token)}"
        socket = PinnedTls.wsClient.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    private fun lost(cause: String) {
        StatusReporter.report(this, false, cause)
        if (stopped) return
        // Back off 2 s, 4 s, 8 s ... up to 5 min; onOpen resets it.
        val delay = minOf(MAX_DELAY_MS, BASE_DELAY_MS shl failures++.coerceAtMost(8))
        handler.postDelayed(::connect, delay)
    }

    /**
     * Frame content is ignored; the explicit component and FLAG_INCLUDE_STOPPED_PACKAGES reach the
     * main package even when stopped, and only a receiver holding Const.PERM_WAKE gets it.
     */
    private fun wakeMain() = sendBroadcast(
        Intent(Const.ACTION_WAKE)
            .setClassName(Const.MAIN_PKG, Const.MAIN_WAKE_RECEIVER)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES),
        Const.PERM_WAKE
    )

    companion object {
        private const val CHANNEL = "wake"
        private const val BASE_DELAY_MS = 2_000L
        private const val MAX_DELAY_MS = 300_000L

        /** Starts the service in the foreground; Android 12+ may refuse it from the background. */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, WakeService::class.java))
        }
    }
}
