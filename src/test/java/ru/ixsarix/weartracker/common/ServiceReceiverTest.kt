/*
 * Robolectric tests of WearService and the broadcast receiver, with a local TrackingServer that
 * records what the app sends. Commands to WearService only queue started-service intents, and the
 * test replays each one into a Robolectric service controller. Replies come back as app
 * broadcasts, which sent() collects and clears. Incoming ordered broadcasts go through
 * orderedBroadcast, which yields a result code and result extras.
 */
package ru.ixsarix.weartracker.common

import android.app.Activity
import android.content.Intent
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.weartracker.WearApp
import ru.ixsarix.weartracker.WearService
import ru.ixsarix.weartracker.awaitRun
import ru.ixsarix.weartracker.idle
import ru.ixsarix.weartracker.orderedBroadcast
import ru.ixsarix.weartracker.endTracking
import ru.ixsarix.weartracker.trackingUser
import server.TrackingServer

@RunWith(RobolectricTestRunner::class)
class ServiceReceiverTest {
    private val server = TrackingServer(setOf("watch-1"))

    @After
    fun tearDown() = endTracking(server)

    private fun user(): WearApp = trackingUser(server)

    /**
     * Turns each reply broadcast into its msg text, followed by the type extra when one is
     * present, so ":sensor" with type 100002 gives ":sensor100002". It then clears the broadcasts,
     * so the next call sees only new ones.
     */
    private fun sent(app: WearApp): List<String> = shadowOf(app).broadcastIntents
        .filter { it.action == "WearTracker Broadcast Message" }
        .map { it.getStringExtra("msg") + (if (it.hasExtra("type")) "${it.getIntExtra("type", 0)}" else "") }
        .also { shadowOf(app).clearBroadcastIntents() }

    @Test
    fun wearServiceRunsInTheForegroundAndHandsItsActionsToTheTracker() {
        val app = user()
        WearService.start(app)
        // Robolectric only records startService calls, so the intent queued by WearService.start
        // is handed to a service built here.
        val controller = Robolectric.buildService(WearService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(WearService.isStarted())
        // Clears earlier replies, sends one command, delivers its queued intent to the running
        // service and drains the looper, then returns only the replies that command caused.
        fun command(send: () -> Unit): List<String> {
            sent(app)
            send()
            controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            idle()
            return sent(app)
        }
        // A status request answers with the status and one sensor reply of type 100002.
        assertEquals(listOf(":status", ":sensor100002"), command { WearService.status(app) })
        assertEquals(listOf(":sensor100001"), command { WearService.sensor(app, 100001) })
        assertTrue(command { WearService.ping(app) }.contains(":status"))

        // Tracking must be on for the SOS to reach the server as a message whose event field is
        // SOS.
        TrackerApp.config.isTrackingEnabled = true
        command { WearService.sos(app, "SOS") }
        awaitRun(app)
        assertEquals("SOS", server.received.first().fields["event"])

        // Stop makes the service stop itself and clears its started flag.
        command { WearService.stop(app) }
        assertFalse(WearService.isStarted())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * Returns the result code and the result extras as a pair.
     */
    private fun order(app: WearApp, intent: Intent) = orderedBroadcast(app, intent)

    @Test
    fun receiverStartsTheServiceAndTheTrackerAndTakesCommands() {
        val app = user()
        // With the service enabled, boot completion starts TrackerService with CMD_START.
        TrackerApp.config.isServiceEnabled = true
        order(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(TrackerService.CMD_START, shadowOf(app).nextStartedService.action)

        TrackerApp.config.isServiceEnabled = false
        TrackerApp.config.isTrackingEnabled = true
        // With the service off but tracking on, the alarm action runs one tracking pass, which
        // sends one message.
        order(app, Intent("WearTrackerAlarmAction"))
        awaitRun(app)
        assertEquals(1, server.received.size)

        // SendMessage goes to the API server, so its address is pointed at the local server first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(TrackerConfig.PREF_API_SERVER, "http://127.0.0.1:${server.httpPort}/api/v1").commit()
        val send = Intent("WearTrackerActionCommand").putExtra("cmd", "SendMessage")
            .putExtra("type", "2").putExtra("subject", "Hello").putExtra("body", "from the watch")
        assertEquals(Activity.RESULT_OK, order(app, send).first)
        // Sending runs in the background, so this waits up to about 2 s for the second message.
        for (i in 1..20) if (server.received.size < 2) Thread.sleep(100)
        assertEquals(mapOf("id" to "watch-1", "type" to "2", "subject" to "Hello", "message" to "from the watch"),
            server.received.last().fields)
        // The same intent with an empty body is refused, and the error extra says "empty message".
        val empty = order(app, send.putExtra("body", ""))
        assertEquals(Activity.RESULT_CANCELED to "empty message", empty.first to empty.second?.getString("error"))

        val set = Intent("WearTrackerActionCommand").putExtra("cmd", "SetConfig").putExtra("key", "tracking_period").putExtra("val", "600")
        // SetConfig stores "600" as the integer trackingPeriod.
        assertEquals(Activity.RESULT_OK, order(app, set).first)
        assertEquals(600, TrackerApp.config.trackingPeriod)
        // An empty key is refused with "no key".
        val noKey = order(app, set.putExtra("key", ""))
        assertEquals(Activity.RESULT_CANCELED to "no key", noKey.first to noKey.second?.getString("error"))
    }
}
