/*
 * Holds one Wi-Fi access point seen in a scan, with signal level, standard and update time. It
 * converts to and from JSON and to display strings. Equality, hashing and ordering use only uid,
 * which is built from ssid and bssid. As a result, lvl, std and upd can change without changing
 * how a station matches in sets or maps.
 */
package ru.ixsarix.weartracker.common

import android.net.wifi.ScanResult
import org.json.JSONObject

data class WifiStation(
    val ssid: String,
    val bssid: String,
    var lvl: Int = 0,
    var std: Int = 0,
    var upd: Long = System.currentTimeMillis()
): Comparable<WifiStation> {

    constructor(other: WifiStation) : this(other.ssid, other.bssid, other.lvl, other.std, other.upd)

    /**
     * Missing keys do not throw: optString gives "" and optInt/optLong give 0. So absent fields
     * yield an empty station with upd 0.
     */
    constructor(json: JSONObject) : this(
        json.optString("ssid"),
        json.optString("bssid"),
        json.optInt("lvl"),
        json.optInt("std"),
        json.optLong("upd")
    )

    fun toJson(): JSONObject { return JSONObject().apply {
        put("ssid", ssid)
        put("bssid", bssid)
        put("lvl", lvl)
        put("std", std)
        put("upd", upd)
    }}

    /**
     * Turns a ScanResult standard constant into a label. An unlisted value such as 42 gives
     * "unknown[42]".
     */
    private fun wifiStdToStr(std: Int): String = when (std) {
        ScanResult.WIFI_STANDARD_UNKNOWN -> ""
        ScanResult.WIFI_STANDARD_LEGACY -> "legacy"
        ScanResult.WIFI_STANDARD_11N -> "WiFi.4"
        ScanResult.WIFI_STANDARD_11AC -> "WiFi.5"
        ScanResult.WIFI_STANDARD_11AX -> "WiFi.6"
        ScanResult.WIFI_STANDARD_11AD -> "WiGig"
        ScanResult.WIFI_STANDARD_11BE -> "WiFi.7"
        else -> "unknown[$std]"
    }

    /**
     * For example, ssid "Home" and bssid "aa:bb" give "Home:aa:bb", while an empty bssid gives
     * just "Home".
     */
    val uid: String get() = ssid + (if (bssid.isEmpty()) "" else ":$bssid")
    val stds: String get() = wifiStdToStr(std)

    override fun toString(): String {
        // trim drops the trailing space left when stds is empty for an unknown standard, and the
        // leading one when bssid is empty.
        return "$bssid $ssid $lvl $stds".trim()
    }

    fun toShortString(): String {
        return "$bssid,$ssid,$lvl,$std;"
    }

    /**
     * A station is empty if either field is empty, so isEmpty and isNotEmpty are always exact
     * opposites.
     */
    fun isEmpty(): Boolean = ssid.isEmpty() || bssid.isEmpty()

    fun isNotEmpty(): Boolean = ssid.isNotEmpty() && bssid.isNotEmpty()

    /**
     * Orders stations lexicographically by uid, which keeps the order consistent with equals and
     * hashCode.
     */
    override fun compareTo(other: WifiStation): Int {
        return uid.compareTo(other.uid)
    }

    override fun equals(other: Any?): Boolean {
        if ((other == null) || (other !is WifiStation)) { return false }
        return this.compareTo(other) == 0
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }
}
