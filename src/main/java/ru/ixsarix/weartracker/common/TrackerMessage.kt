/*
 * Holds one snapshot of tracker readings and converts it to and from JSONObject, a file name and a
 * compact log line. A snapshot is either built from values and stamped with the current time, or
 * rebuilt from saved JSON with its stored name and timestamp. toJSONObject and the JSON
 * constructor use the same keys, so a written object reads back with the same fields; band fields
 * use snake_case keys, the rest use their property names.
 */
package ru.ixsarix.weartracker.common

import android.location.Location
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.lib.assignJSON
import ru.ixsarix.lib.format
import ru.ixsarix.lib.toJSON
import ru.ixsarix.weartracker.common.sensor.LocationVector

/**
 * Defaults mark a value as absent: -1 for onBody and the band fields, 0 or empty for the rest;
 * toString relies on them to skip fields.
 */
data class TrackerMessage(
    val location: Location? = null,
    val vector: LocationVector? = null,
    val onBody: Int = -1,
    val heartRate: Int = 0,
    val stepCount: Int = 0,
    val stepRate: Int = 0,
    val temperature: Int = 0,
    val battery: Int = 0,
    val charge: String = "",
    val event: String = "",
    val bs: String = "",
    val wifi: String = "",
    val place: String = "",
    val band: Int = -1,
    val bandSensors: Int = -1,
    val bandBattery: Int = -1,
    val bandTemperature: Int = 0,
) {
    /**
     * Declared outside the primary constructor, so the generated equals, hashCode and copy ignore
     * it, and a copy gets the current time.
     */
    var timestamp: Long = System.currentTimeMillis()
        private set
    val age: Duration
        get() = (System.currentTimeMillis() - timestamp).toDuration(DurationUnit.MILLISECONDS)

    /**
     * Set only by the JSON constructor; while empty, getJsonFileName derives a name.
     */
    private var fileName: String = ""

    /**
     * Missing keys fall back to the same defaults as the primary constructor; the fresh Location
     * and LocationVector are filled from nested JSON afterwards.
     */
    constructor(fn: String, json: JSONObject): this(
        Location(""),
        LocationVector(),
        json.optInt("onBody", -1),
        json.optInt("heartRate", 0),
        json.optInt("stepCount", 0),
        json.optInt("stepRate", 0),
        json.optInt("temperature", 0),
        json.optInt("battery", 0),
        json.optString("charge", ""),
        json.optString("event", ""),
        json.optString("bs", ""),
        json.optString("wifi", ""),
        json.optString("place", ""),
        json.optInt("band", -1),
        json.optInt("band_sensors", -1),
        json.optInt("band_battery", -1),
        json.optInt("band_temperature", 0)
    ) {
        this.fileName = fn
        // Replaces the creation time with the stored one; a missing key gives 0, which
        // getJsonFileName treats as unset.
        this.timestamp = json.optLong("timestamp", 0L)

        location?.assignJSON(json.optJSONObject("location"))
        vector?.assignJSON(json.optJSONObject("vector"))
    }

    //--- public functions

    fun toJSONObject(): JSONObject {
        return JSONObject()
            .put("timestamp", this.timestamp)
            .put("location", this.location?.toJSON())
            .put("vector", this.vector?.toJSON())
            .put("onBody", this.onBody)
            .put("heartRate", this.heartRate)
            .put("stepCount", this.stepCount)
            .put("stepRate", this.stepRate)
            .put("temperature", this.temperature)
            .put("battery", this.battery)
            .put("charge", this.charge)
            .put("event", this.event)
            .put("bs", this.bs)
            .put("wifi", this.wifi)
            .put("place", this.place)
            .put("band", this.band)
            .put("band_sensors", this.bandSensors)
            .put("band_battery", this.bandBattery)
            .put("band_temperature", this.bandTemperature)
    }

    /**
     * Stored name first, then timestamp in milliseconds, e.g. 5000 gives 5000.json, and only when
     * timestamp is 0 the current time in seconds.
     */
    fun getJsonFileName(): String {
        return if (fileName.isNotEmpty()) {
            fileName
        } else {
            if (timestamp != 0L) {
                "${timestamp}.json"
            } else {
                "${System.currentTimeMillis()/1000}.json"
            }
        }
    }

    override fun toString(): String {
        // Times are printed in whole seconds, e.g. timestamp 12345 gives timestamp=12;.
        val sb = StringBuilder("timestamp=${timestamp / 1000};")
        location?.let { loc ->
            sb.append("gpsTime=${loc.time / 1000};")
            sb.append("lat=${loc.latitude.format(6)};")
            sb.append("lon=${loc.longitude.format(6)};")
            sb.append("acc=${loc.accuracy.format(6)};")
            sb.append("speed=${loc.speed.format(6)};")
        }
        if (onBody >= 0) sb.append("onBody=$onBody;")
        if (heartRate > 0) sb.append("heartRate=$heartRate;")
        if (stepCount > 0) {
            sb.append("stepCounter=${stepCount};")
            if (stepRate != 0) sb.append("stepRate=$stepRate;")
        }
        if (temperature > 0) sb.append("t=$temperature;")
        if (battery > 0) sb.append("bat=$battery;")
        if (charge.isNotEmpty()) sb.append("charge=$charge;")
        if (event.isNotEmpty()) sb.append("event=$event;")

        if (place.isNotEmpty()) sb.append("place=$place;")

        // Band 0 prints only band=0; a positive band also adds its sensor, battery and temperature
        // values.
        if (band >= 0) {
            sb.append("band=$band;")
            if (band > 0) {
                if (bandSensors >= 0) sb.append("bandSens=$bandSensors;")
                if (bandBattery >= 0) sb.append("bandBat=$bandBattery;")
                if (bandTemperature != 0) sb.append("bandT=$bandTemperature;")
            }
        }

        return sb.toString()
    }

    /**
     * Compares timestamps only, unlike equals, which compares constructor values and ignores
     * timestamp.
     */
    fun isEqual(msg: TrackerMessage): Boolean {
        return (timestamp == msg.timestamp)
    }
}
