/*
 * Exercises the connector under Robolectric: launches MainActivity, sends broadcasts to its
 * receivers and drives WakeService, then checks stored config, started services and sent
 * broadcasts through shadows. Views are picked by index in the activity's root layout. The main
 * looper stays paused, so delayed reconnects can be inspected by their scheduled time without
 * running.
 */
package com.b3.connector

import android.Manifest
import android.app.Notification
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import java.io.IOException

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Child i of the first content view; the tests use 0 for the title, 1 for the status text and
     * 2 for the battery button.
     */
    private fun view(a: MainActivity, i: Int) =
        (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)
    private fun status(a: MainActivity) = (view(a, 1) as TextView).text.toString()
    /**
     * Idling the main looper lets registered receivers run before assertions.
     */
    private fun send(intent: Intent) { app.sendBroadcast(intent); looper.idle() }
    private fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }
    /**
     * Pops the next started service, so each start is seen once; null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    private fun provision(token: String) =
        Intent(Const.ACTION_PROVISION).putExtra(Const.EXTRA_UID, "u 1").putExtra(Const.EXTRA_TOKEN, token)

    @Test fun launchShowsStateAndStartsServiceOnlyWhenLinked() {
        val a = launch()
        assertEquals("B3 Connector", (view(a, 0) as TextView).text)
        assertEquals("Not linked: open B3 to link\nBattery optimization: on (wakes may be late)", status(a))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertNull(started())
        ConfigStore(app).save("u1", "t1")
        assertTrue(status(launch()).startsWith("Linked to B3\n"))
        assertEquals(WakeService::class.java.name, started())
    }

    @Test fun batteryButtonAsksForExemptionFallsBackAndOnlyRefreshesWhenExempt() {
        val a = launch()
        view(a, 2).performClick()
        val asked = shadowOf(a).nextStartedActivity
        // The first click asks for this package's exemption directly.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:com.b3.connector", "${asked.action} ${asked.data}")
        // From here an intent with no resolving activity fails to start, so the direct request
        // fails and the click is expected to open the general settings screen registered below.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Battery" } })
        view(a, 2).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // Once exempt, a click starts nothing and only refreshes the status line.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(a).clearNextStartedActivities()
        view(a, 2).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(status(a).endsWith("Battery optimization: off"))
    }

    @Test fun provisionStoresCredentialsAndStartsServiceUnlessBlank() {
        // A blank token stores nothing and starts no service.
        send(provision(" "))
        assertNull(ConfigStore(app).uid)
        assertNull(started())
        // A stale start error must be cleared by a successful provision.
        ConfigStore(app).lastStartError = "Old"
        send(provision("t1"))
        val cfg = ConfigStore(app)
        assertEquals(listOf("u 1", "t1", null), listOf(cfg.uid, cfg.token, cfg.lastStartError))
        assertEquals(WakeService::class.java.name, started())
    }

    @Test fun refusedStartIsStoredAndReportedToMainApp() {
        // Throws the way a refused foreground start does; ContextWrapper hands everything else to
        // app, so ConfigStore(app) sees what the receiver saved through it.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?) = throw IllegalStateException("refused")
        }
        ProvisionReceiver().onReceive(refusing, provision("t1"))
        assertEquals("IllegalStateException", ConfigStore(app).lastStartError)
        // Exactly one status broadcast, explicit to the main package's status receiver, carrying
        // connected false and the exception's simple class name.
        val status = sent(Const.ACTION_STATUS).single()
        assertEquals("${Const.MAIN_PKG}/${Const.MAIN_STATUS_RECEIVER}", status.component!!.flattenToString())
        assertTrue(status.flags and Intent.FLAG_INCLUDE_STOPPED_PACKAGES != 0)
        assertEquals(false to "IllegalStateException",
            status.getBooleanExtra(Const.EXTRA_CONNECTED, true) to status.getStringExtra(Const.EXTRA_ERROR))
    }

    @Test fun bootStartsServiceOnlyWhenProvisioned() {
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(started())
        ConfigStore(app).save("u1", "t1")
        // The action doubles as the failure message, showing which trigger did not start the
        // service.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)) {
            send(Intent(action))
            assertEquals(action, WakeService::class.java.name, started())
        }
    }

    @Test fun serviceRunsInForegroundAndRetriesWhileRelayUnreachable() {
        // A space and an ampersand check that the query survives encoding.
        ConfigStore(app).save("u 1", "t&1")
        val controller = Robolectric.buildService(WakeService::class.java).create().startCommand(0, 1)
        val extras = shadowOf(controller.get()).lastForegroundNotification.extras
        assertEquals("B3 Connector: Keeping the wake link open",
            "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        // socket is private, so reflection reads it; queryParameter decodes, giving back the exact
        // uid and token.
        val socket = WakeService::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(controller.get())
        val url = (socket as WebSocket).request().url
        assertEquals("u 1" to "t&1", url.queryParameter(Const.EXTRA_UID) to url.queryParameter(Const.EXTRA_TOKEN))

        // The relay's name never resolves here, so the real connect fails.
        for (i in 1..300) if (looper.lastScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis()) Thread.sleep(100)
        // Delivers the status broadcast sent from the OkHttp thread.
        looper.idle()
        assertEquals("UnknownHostException", sent(Const.ACTION_STATUS).single().getStringExtra(Const.EXTRA_ERROR))
        // A reconnect is pending but not due, as the fake clock has not moved.
        assertTrue(looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis())
        controller.destroy()
        // onDestroy removed the pending retry, leaving nothing scheduled.
        assertEquals(0L, looper.nextScheduledTaskTime.toMillis())
    }

    @Test fun relayListenerWakesMainAppAndBacksOffUntilOpen() {
        // Created but not started, so the service opens no socket; callbacks are invoked by hand.
        val listener = Robolectric.buildService(WakeService::class.java).create().get().listener
        val request = Request.Builder().url(Const.WAKE_URL_BASE).build()
        // Only supplies the WebSocket argument the callbacks require.
        val ws = PinnedTls.wsClient.newWebSocket(request, object : WebSocketListener() {})
        // The paused looper keeps this time current for the delay checks below.
        val now = SystemClock.uptimeMillis()
        listener.onFailure(ws, IOException(), null)
        // Failures go to 1 and onOpen resets them to 0, so the next failure uses shift 0: now + 2
        // 000.
        listener.onOpen(ws, Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(101).message("").build())
        assertTrue(sent(Const.ACTION_STATUS).last().getBooleanExtra(Const.EXTRA_CONNECTED, false))
        listener.onFailure(ws, IOException(), null)
        assertEquals(now + 2_000, looper.lastScheduledTaskTime.toMillis())
        // Shifts 1 to 10 are capped at 8, and 2 000 shl 8 = 512 000 is clamped to 300 000.
        repeat(10) { listener.onFailure(ws, IOException(), null) }
        assertEquals(now + 300_000, looper.lastScheduledTaskTime.toMillis())

        // Any text frame produces exactly one wake broadcast.
        listener.onMessage(ws, "wake")
        val wake = sent(Const.ACTION_WAKE).single()
        assertEquals("${Const.MAIN_PKG}/${Const.MAIN_WAKE_RECEIVER}", wake.component!!.flattenToString())
        assertTrue(wake.flags and Intent.FLAG_INCLUDE_STOPPED_PACKAGES != 0)
    }
}
