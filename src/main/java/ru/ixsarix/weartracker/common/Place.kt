/*
 * Reads and writes one known place as JSON. The constructor fills id, name and the Wi-Fi list from
 * the object, skipping entries of "wifi" that are not objects. toJson adds the id to the output of
 * toShortJson.
 */
package ru.ixsarix.weartracker.common

import org.json.JSONArray
import org.json.JSONObject

/**
 * A named place known by its Wi-Fi stations: {"id":1,"name":"Home","wifi":[{"ssid":..,"bssid":..},..]}.
 */
class Place(json: JSONObject) {
    /**
     * var, so the id can be set after parsing; optInt gives 0 when "id" is missing.
     */
    var id: Int = json.optInt("id")
    val name: String = json.optString("name")
    val wifi: MutableList<WifiStation> = mutableListOf()

    init {
        // A missing "wifi" array yields a place with no stations, so isNotEmpty is false for it.
        val jsa = json.optJSONArray("wifi") ?: JSONArray()
        for (i in 0 until jsa.length()) {
            jsa.optJSONObject(i)?.let { wifi.add(WifiStation(it)) }
        }
    }

    /**
     * A place counts only when it has both a name and at least one station.
     */
    val isNotEmpty: Boolean get() = name.isNotEmpty() && wifi.isNotEmpty()

    fun toJson(): JSONObject = toShortJson().put("id", id)

    // without the id, which the list position gives
    fun toShortJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("wifi", JSONArray().apply { wifi.forEach { put(JSONObject().put("ssid", it.ssid).put("bssid", it.bssid)) } })

    override fun toString() = "$id:$name${wifi.map { it.uid }}"
}
