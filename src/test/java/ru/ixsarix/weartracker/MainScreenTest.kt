/*
 * Drives MainActivity under Robolectric and checks what its rows, dialogs and results show. launch
 * starts the activity from the app's launcher intent. confirmedUser skips the first-launch
 * dialogs. The tests then click rows, feed status broadcasts, simulate fixes or answer permission
 * requests. Tests that track either point the server at a closed port or run a local
 * TrackingServer, then wait for the run and check the row text, the icon or the fields the server
 * received.
 */
package ru.ixsarix.weartracker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import ru.ixsarix.weartracker.common.TrackerApp
import server.TrackingServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * setup takes the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        wearApp().let { it.packageManager.getLaunchIntentForPackage(it.packageName) }).setup()

    /**
     * Text of a view in the latest dialog, such as its header.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheFiveRows() {
        val activity = launch().get()
        idle()
        val rows = rowsOf(activity.findViewById<RecyclerView>(R.id.main_menu_list))
        // Before any state arrives, the tracking and location rows both show "Off".
        assertEquals(listOf("Off|", "Off|", "Sensors|", "Settings|", "About|"), rows)
    }

    @Test
    fun policyConfirmIsStoredThenTheBatteryDialogOpensBatterySettings() {
        val controller = launch()
        idle()
        assertEquals("Privacy policy", dialogText(R.id.cd_header))
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.cd_ok_button).performClick()
        assertTrue(TrackerApp.config.isPolicyConfirmed)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        controller.pause().resume()
        idle()
        assertEquals("Battery", dialogText(R.id.cd_header))
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.cd_ok_button).performClick()
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
        assertFalse(TrackerApp.config.isFirstLaunch)
    }

    /**
     * With both flags set, no first-launch dialog covers the screen.
     */
    private fun confirmedUser() = wearApp().also {
        TrackerApp.config.isPolicyConfirmed = true
        TrackerApp.config.isFirstLaunch = false
    }

    @Test
    fun trackingRowSwitchesTrackingOnAndOff() {
        val app = confirmedUser()
        grantAll(app)
        TrackerApp.config.trackingServer = "http://127.0.0.1:9/osmand" // nothing listens there
        val activity = launch().get()
        idle()
        simulateFix(app, 55.75, 37.6)
        val list = activity.findViewById<RecyclerView>(R.id.main_menu_list)
        clickRow(list, 0)
        assertTrue(TrackerApp.config.isTrackingEnabled)
        awaitRun(app)
        assertEquals("Server unavailable|", rowsOf(list)[0])
        assertEquals(R.drawable.online_red, rowIcon(list, 0))
        clickRow(list, 0)
        assertFalse(TrackerApp.config.isTrackingEnabled)
        idle()
        assertEquals("Off|", rowsOf(list)[0])
    }

    @Test
    fun trackingOffDuringARunThenOnAgainSendsTheNextRun() {
        val server = TrackingServer(setOf("watch-1"))
        val app = confirmedUser()
        grantAll(app)
        TrackerApp.config.deviceId = "watch-1"
        TrackerApp.config.trackingServer = "http://127.0.0.1:${server.httpPort}/osmand"
        val activity = launch().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.main_menu_list)
        clickRow(list, 0)
        for (i in 1..40) { if (TrackerApp.tracker.isStarted) break; idle(0); Thread.sleep(250) } // the run waits for a fix
        assertTrue(TrackerApp.tracker.isStarted)
        clickRow(list, 0)
        // the screen stays shown until the cancelled run has ended
        for (i in 1..40) { if (ShadowLog.getLogs().any { it.msg == "work finished" }) break; idle(0); Thread.sleep(250) }
        idle(0)
        simulateFix(app, 55.75, 37.6)
        clickRow(list, 0)
        awaitRun(app)
        endTracking(server)
        assertEquals("55.750000", server.received.single().fields["lat"])
    }

    @Test
    fun statusRowShowsTheStateOfStatusBroadcasts() {
        confirmedUser()
        TrackerApp.config.isTrackingEnabled = true
        val activity = launch().get()
        val list = activity.findViewById<RecyclerView>(R.id.main_menu_list)
        fun status(vararg extras: Pair<String, Any>): Pair<String, Int> {
            val intent = Intent("WearTracker Broadcast Message").putExtra("msg", ":status").putExtra("started", true)
            extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as Int) }
            activity.processBroadcast(intent)
            return rowsOf(list)[0].substringBefore("|") to rowIcon(list, 0)
        }
        assertEquals("Sleep" to R.drawable.online_blue, status("sleep" to true, "online" to true))
        assertEquals("Online" to R.drawable.online_green, status("online" to true))
        assertEquals("Server unavailable" to R.drawable.online_red, status("requestStatus" to 1))
        assertEquals("URL not found" to R.drawable.online_red, status("requestStatus" to 2))
        assertEquals("Device id not found" to R.drawable.online_red, status("requestStatus" to 3))
        assertEquals("Server error" to R.drawable.online_red, status("requestStatus" to 9))
        assertEquals("Offline" to R.drawable.online_gray, status())
        TrackerApp.config.isTrackingEnabled = false
        assertEquals("Off" to R.drawable.online_gray, status("online" to true))
    }

    @Test
    fun locationRowAsksForMissingPermissionsOneAtATimeAfterTheExactAlarmCheck() {
        val app = confirmedUser()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val controller = launch()
        idle()
        val list = controller.get().findViewById<RecyclerView>(R.id.main_menu_list)
        clickRow(list, 1)
        idle()
        assertEquals("Alarms", dialogText(R.id.cd_header))
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.cd_ok_button).performClick()
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(controller.get()).nextStartedActivity.action)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        clickRow(list, 1)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        clickRow(list, 1)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.toList())
        // the user's yes in the dialog asks for the next missing one
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val asked = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals(listOf(Manifest.permission.BODY_SENSORS),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun locationRowShowsTheLocationWithAnAccurateOrRoughIcon() {
        val app = confirmedUser()
        grantAll(app)
        val activity = launch().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.main_menu_list)
        simulateFix(app, 55.75, 37.6, 20f, 1_000_000L)
        idle()
        TrackerApp.pingTracker()
        idle()
        assertEquals("55.7500, 37.6000", rowsOf(list)[1].substringBefore("|"))
        assertEquals(R.drawable.location_accurate, rowIcon(list, 1))
        idle(11) // the replacement asks for a fix every 10 s at most
        simulateFix(app, 55.80, 37.6, 500f, 1_020_000L)
        idle()
        TrackerApp.pingTracker()
        idle()
        assertEquals(R.drawable.location_rough, rowIcon(list, 1))
    }

    @Test
    fun sosActionAnswersWhetherTrackingIsOn() {
        confirmedUser()
        val sos = Intent("WearTrackerSosAction").putExtra("event", "SOS")
        var activity = Robolectric.buildActivity(MainActivity::class.java, sos).setup().get()
        assertEquals(false, shadowOf(activity).resultIntent.getBooleanExtra("result", true))
        assertEquals("Tracker is not enabled", shadowOf(activity).resultIntent.getStringExtra("error"))
        assertTrue(activity.isFinishing)
        TrackerApp.config.isTrackingEnabled = true
        TrackerApp.config.isServiceEnabled = true
        val controller = Robolectric.buildActivity(MainActivity::class.java, sos).setup()
        assertEquals(true, shadowOf(controller.get()).resultIntent.getBooleanExtra("result", false))
        controller.pause().stop().destroy() // the answered screen closes, and starts nothing
        assertEquals(null, shadowOf(wearApp()).nextStartedService)
    }
}
