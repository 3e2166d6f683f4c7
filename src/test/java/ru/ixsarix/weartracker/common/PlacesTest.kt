package ru.ixsarix.weartracker.common

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
}
