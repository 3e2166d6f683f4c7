package ru.ixsarix.weartracker.common

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.WifiScanResultBuilder
import ru.ixsarix.weartracker.MainActivity
import ru.ixsarix.weartracker.common.sensor.WifiSensor
import ru.ixsarix.weartracker.grantAll
import ru.ixsarix.weartracker.idle
import ru.ixsarix.weartracker.wearApp

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    private fun place(name: String, vararg wifi: String) = Place(JSONObject().put("name", name)
        .put("wifi", JSONArray(wifi.map { JSONObject().put("ssid", it).put("bssid", "b-$it") })))

    @Test
    fun placeJsonRoundTripKeepsNameIdAndStations() {
        val home = place("Home", "h1", "h2").apply { id = 3 }
        val copy = Place(JSONObject(home.toJson().toString()))
        assertEquals(listOf(3, "Home"), listOf(copy.id, copy.name))
        assertEquals(home.wifi, copy.wifi)
        assertEquals(false, place("Empty").isNotEmpty)
    }

    @Test
    fun whereIamCountsVisibleStationsKeepsTheFirstOnATieAndTrustsOnlyTheConnectedOne() {
        val app = wearApp()
        val home = place("Home", "h1", "h2")
        val work = place("Work", "w1", "h2")
        TrackerApp.places.addAll(listOf(home, work))
        app.updateVisibleWifi(listOf(WifiStation("h2", "b-h2"), WifiStation("w1", "b-w1")))
        assertSame(work, app.whereIam(null))
        app.updateVisibleWifi(listOf(WifiStation("h2", "b-h2")))
        assertSame(home, app.whereIam(null))
        assertSame(work, app.whereIam(WifiStation("w1", "b-w1")))
        assertNull(app.whereIam(WifiStation("x", "b-x")))
        assertNull(TrackerApp.inPlace)
    }

    @Test
    fun wifiStationsFindThePlaceThatARestartReadsBack() {
        val app = wearApp()
        grantAll(app)
        TrackerApp.config.usePlaces = true
        val home = "\"home\"" to "aa:aa:aa:aa:aa:01"
        TrackerApp.processSetPlacesMessage(listOf("""place_0={"name":"Home","wifi":[{"ssid":"\"home\"","bssid":"${home.second}"}]}"""))
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        TrackerApp.tracker.refresh() // Wi-Fi off: the sensor waits
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        TrackerApp.pingTracker() // a screen's ping registers it once Wi-Fi is on
        assertTrue(TrackerApp.sensors.single { it is WifiSensor }.isActive)
        TrackerApp.tracker.refresh() // the Wi-Fi sensor registers anew, its scan receiver once
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.contains("WifiSensor") })
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            WifiScanResultBuilder().setSsid("\"home\"").setBssid(home.second).setRssi(-50).build(),
            WifiScanResultBuilder().setSsid("\"cafe\"").setBssid("aa:aa:aa:aa:aa:02").setRssi(-70).build()))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        idle()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val info = ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("home")
            shadowOf(it).setBSSID(home.second)
        }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).setTransportInfo(info)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        shadowOf(app).clearBroadcastIntents()
        TrackerApp.pingTracker()
        val place = shadowOf(app).broadcastIntents.single { it.getStringExtra("msg") == ":place" }
        assertEquals("Home", place.getStringExtra("txt"))
        assertEquals("Home", TrackerApp.tracker.inPlace?.name)
        assertEquals(listOf(home), TrackerApp.knownWifi.map { it.ssid to it.bssid })
        assertEquals(2, TrackerApp.visibleWifi.size)

        TrackerApp.places.clear()
        TrackerApp.knownWifi.clear()
        app.onCreate() // the next start reads places.json and known_wifi.json
        TrackerApp.sensors.retainAll(TrackerApp.sensors.takeLast(9))
        assertEquals(listOf("Home"), TrackerApp.places.map { it.name })
        assertEquals(listOf(home), TrackerApp.knownWifi.map { it.ssid to it.bssid })
    }

    @Test
    fun aCrashLogIsSavedAtStartAndTheMainScreenUploadsTheFirstAndDeletesTheRest() {
        val app = wearApp()
        TrackerApp.crashDir.mkdirs()
        File(TrackerApp.crashDir, "older.zip").writeText("old")
        TrackerApp.logger.crashFile.writeText("java.lang.RuntimeException: boom")
        app.onCreate() // the next start saves the crash log
        TrackerApp.sensors.retainAll(TrackerApp.sensors.takeLast(9))
        assertEquals(2, TrackerApp.crashDir.listFiles()!!.size)
        TrackerApp.config.isPolicyConfirmed = true
        TrackerApp.config.isFirstLaunch = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, TrackerApp.crashDir.listFiles()!!.size)
        // the upload goes to the address the code gives; its multipart body is built on Volley's thread
        val upload = { ShadowLog.getLogsForTag("WearTracker.FileUploader").map { it.msg } }
        for (i in 1..50) if (upload().none { it.startsWith("  body: ") }) Thread.sleep(100)
        val boundary = upload().single { it.startsWith("  content-type: ") }.substringAfter("multipart/form-data; boundary=")
        assertTrue(boundary.isNotEmpty() && !boundary.startsWith(" "))
        assertTrue(upload().any { it.startsWith("  body: ") })
    }
}
