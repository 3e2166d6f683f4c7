package ru.ixsarix.weartracker

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.BatteryManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.TrackerService

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    // opens PrefActivity for a settings row as SettingsActivity does, and taps it
    private fun pref(settings: Activity, row: Int, taps: Int, button: Int): Pair<Int, Intent?> {
        clickRow(settings.findViewById(R.id.settings_list), row)
        val pref = Robolectric.buildActivity(PrefActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        repeat(taps) { pref.findViewById<TextView>(R.id.pref_value).performClick() }
        pref.findViewById<ImageView>(button).performClick()
        assertTrue(pref.isFinishing)
        val result = shadowOf(pref).resultCode to shadowOf(pref).resultIntent
        shadowOf(settings).receiveResult(shadowOf(settings).peekNextStartedActivityForResult()?.intent ?: pref.intent, result.first, result.second)
        return result
    }

    @Test
    fun settingsPrefOkCancelAndSaveReturnTheModifiedKeysToTheMainScreen() {
        val app = wearApp()
        TrackerApp.config.isPolicyConfirmed = true
        TrackerApp.config.isFirstLaunch = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickRow(main.findViewById(R.id.main_menu_list), 3)
        val toSettings = shadowOf(main).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, toSettings).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.settings_list)
        assertEquals("No|Service", rowsOf(list)[2])
        assertEquals("5 min|Tracking period", rowsOf(list)[5])

        // service row: the stored "false" shows "No"; a tap cycles to "Yes", OK stores it
        val (code, data) = pref(settings, 2, 1, R.id.ok_button)
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(listOf("service_enabled", "false", "true", ""),
            listOf("key", "old", "new", "ext").map { data!!.getStringExtra(it) })
        assertTrue(TrackerApp.config.isServiceEnabled)
        assertEquals("Yes|Service", rowsOf(list)[2])

        // period: cancel returns nothing and stores nothing
        assertEquals(Activity.RESULT_CANCELED to null, pref(settings, 5, 1, R.id.cancel_button))
        assertEquals(300, TrackerApp.config.trackingPeriod)

        clickRow(list, 11)
        assertEquals("service_enabled", shadowOf(settings).resultIntent.getStringExtra("modified"))
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        idle()
        // the main screen starts the now enabled service
        assertEquals(TrackerService.CMD_START, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun prefActivityCyclesLookupEntriesAndWrapsAround() {
        wearApp()
        val intent = Intent(TrackerApp.instance, PrefActivity::class.java).putExtra("key", "tracking_period")
            .putExtra("lookup", R.array.pref_tracking_periods).putExtra("default", "300").putExtra("title", "Period")
        val pref = Robolectric.buildActivity(PrefActivity::class.java, intent).setup().get()
        val value = pref.findViewById<TextView>(R.id.pref_value)
        assertEquals("5 min", value.text)
        repeat(4) { value.performClick() }
        assertEquals("1 hour", value.text)
        value.performClick()
        assertEquals("1 min", value.text)
        pref.findViewById<ImageView>(R.id.ok_button).performClick()
        assertEquals(60, TrackerApp.config.trackingPeriod)
        assertEquals("60", shadowOf(pref).resultIntent.getStringExtra("new"))
    }

    @Test
    fun settingsShowLabelsAndAShortDeviceId() {
        wearApp()
        TrackerApp.config.deviceId = "ABCDEF12"
        TrackerApp.config.trackingServer = "udp://127.0.0.1:5055"
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = rowsOf(settings.findViewById(R.id.settings_list))
        assertEquals("ABCD|Device id", rows[0])
        assertEquals("udp://127.0.0.1:5055|Server", rows[6])
        TrackerApp.config.trackingServer = "https://tracker.example/osmand"
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("tracker.example|Server", rowsOf(again.findViewById(R.id.settings_list))[6])
    }

    @Test
    fun qrCodeShowsTheDeviceIdOnlyWhenThereIsOne() {
        wearApp()
        var qr = Robolectric.buildActivity(QrActivity::class.java).setup().get()
        assertNull(qr.findViewById<ImageView>(R.id.qr_view).drawable)
        TrackerApp.config.deviceId = "watch-1"
        qr = Robolectric.buildActivity(QrActivity::class.java).setup().get()
        val bitmap = (qr.findViewById<ImageView>(R.id.qr_view).drawable as BitmapDrawable).bitmap
        assertEquals(512, bitmap.width)
        qr.findViewById<ImageView>(R.id.qr_view).performClick()
        assertTrue(qr.isFinishing)
    }

    @Test
    fun aboutSendsTheZippedLogsThroughAChooserAndGoesBack() {
        wearApp()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val text = about.findViewById<TextView>(R.id.about_text)
        assertEquals("Wear Tracker\n1.2.11.W", text.text.toString())
        text.performClick()
        val chooser = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
        assertEquals("ru.ixsarix.weartracker.FileProvider", uri.authority)
        assertTrue(about.contentResolver.openInputStream(uri)!!.readBytes().isNotEmpty())
        about.findViewById<ImageView>(R.id.back_button).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun sensorsScreenListsActiveSensorsRefreshesOnSensorBroadcastsAndPings() {
        val app = wearApp()
        grantAll(app)
        TrackerApp.pingTracker()
        simulateFix(app, 55.75, 37.6)
        val sensors = Robolectric.buildActivity(SensorsActivity::class.java).setup().get()
        val list = sensors.findViewById<RecyclerView>(R.id.sensors_list)
        assertTrue(rowsOf(list).contains("55.7500, 37.6000|Location"))
        assertEquals(TrackerService.CMD_PING, shadowOf(app).nextStartedService.action)
        idle(11)
        simulateFix(app, 55.80, 37.7, time = System.currentTimeMillis() + 20_000)
        sensors.processBroadcast(Intent("WearTracker Broadcast Message").putExtra("msg", ":sensor").putExtra("type", 100002))
        assertTrue(rowsOf(list).contains("55.8000, 37.7000|Location"))

        // the battery is read when the sensors register (as after a settings change), then every 5 minutes
        battery(app, 37, BatteryManager.BATTERY_STATUS_DISCHARGING)
        TrackerApp.tracker.refresh()
        val row = rowsOf(list).indexOfFirst { it.startsWith("37%") }
        assertEquals(ru.ixsarix.weartracker.common.R.drawable.battery, rowIcon(list, row))
        battery(app, 37, BatteryManager.BATTERY_STATUS_CHARGING)
        TrackerApp.tracker.refresh()
        assertEquals(ru.ixsarix.weartracker.common.R.drawable.battery_charging, rowIcon(list, row))
    }
}
