/*
 * Tracks straight-line movement from a first fix that has a bearing to the latest fix whose
 * bearing stays within 30° of it. Time, distance, speed and angle are derived from that pair of
 * fixes. toJSON and assignJSON carry first, last and count, but not updated.
 */
package ru.ixsarix.weartracker.common.sensor

import android.location.Location

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONObject

import ru.ixsarix.lib.assignJSON
import ru.ixsarix.lib.toJSON

class LocationVector() {
    var first: Location? = null
        private set
    var last: Location? = null
        private set
    var count = 0
        private set
    var updated = 0L
        private set

    val available get() = first != null && last != null

    /**
     * This gives whole seconds since the vector was last extended, or -1 if it has never been
     * extended (including right after assignJSON).
     */
    val age get() = if (updated > 0L) (System.currentTimeMillis() - updated)/1000
                    else -1

    /**
     * Location times are in milliseconds, so this gives whole seconds.
     */
    val time get() = if (available)
            (last!!.time - first!!.time)/1000
        else
            0L

    /**
     * Metres per second times 3.6 gives km/h; 500 m over 100 s gives 18 km/h. A zero-second span
     * returns 0 instead of dividing by zero.
     */
    val speed get() : Float {
        val time = this.time
        return if (available && time > 0L)
                (3.6*last!!.distanceTo(first!!)/time).toFloat()
            else
                0F
    }

    val distance get() =
        if (available) last!!.distanceTo(first!!).toInt() else 0

    val angle get() =
        last?.bearing?.toInt() ?: 0

    fun clean() {
        first = null
        last = null
        count = 0
        updated = 0L
    }

    /**
     * Fixes without a bearing never start or extend the vector. A bearing more than 30° from first
     * either way round resets everything, e.g. first 10°, new 45° (350° is 20° from first). The
     * next fix with a bearing then becomes first.
     */
    fun update(loc: Location): Boolean {
        if (first == null) {
            if (loc.hasBearing()) {
                first = loc
            }
            return false
        }
        if (!loc.hasBearing()) return false
        // With first at 350° and a new fix at 10°: (10 − 350 + 540) % 360 = 200, and 200 − 180 =
        // 20, which is within 30.
        if (abs((loc.bearing - first!!.bearing + 540F) % 360F - 180F) > 30F) { // the smaller way round
            clean()
            return false
        }
        last = loc
        // count includes only extensions, not the first fix.
        count++
        updated = System.currentTimeMillis()
        return true
    }

    override fun toString(): String {
        return if (available)
            "$angle°_${distance}m_${time}s_${speed.roundToInt()}km/h"
        else
            "n/a"
    }

    fun toJSON(): JSONObject {
        return JSONObject().apply {
            put("first", first?.toJSON())
            put("last", last?.toJSON())
            put("count", count)
        }
    }
    /**
     * last is read only when first exists, and count only when last also exists. updated stays 0.
     */
    fun assignJSON(json: JSONObject?) {
        clean()
        if (json != null)
            first = json.optJSONObject("first")?.let {
                Location("").apply {
                    assignJSON(it)
                    last = json.optJSONObject("last")?.let {
                        Location("").apply {
                            assignJSON(it)
                            count = json.optInt("count",0)
                        }
                    }
                }
            }
    }
}
