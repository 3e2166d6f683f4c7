/*
 * Heart-rate sensor that keeps only the first reported value, stores readings below 1 in magnitude
 * as -1, and shows nothing while the value is negative or the sensor is unavailable.
 */
package ru.ixsarix.weartracker.common.sensor

import android.hardware.Sensor.TYPE_HEART_RATE
import kotlin.math.abs

class HeartRateSensor : WearSensor(TYPE_HEART_RATE) {
    override fun update(updValues: FloatArray): Boolean {
        // readings below 1 bpm are treated as "no value"
        val arg = updValues.firstOrNull()?.let { value ->
            if (abs(value) < 1.0f) -1f else value
        } ?: return false
        return super.update(floatArrayOf(arg))
    }

    override fun toString(): String {
        if (!available || intValue < 0) return ""
        return "$intValue bpm"
    }
}
