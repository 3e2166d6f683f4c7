/*
 * Reports the off-body detector's state; onBody and update read the first value, and -1 means no
 * value.
 */
package ru.ixsarix.weartracker.common.sensor

import android.hardware.Sensor

import ru.ixsarix.weartracker.common.R

class OnBodySensor : WearSensor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT) {

    val onBody: Int
        get() = if (values.isNotEmpty()) values.first().toInt() else -1

    override fun toString(): String {
        if (!available) return ""
        return context?.let { it.getString(
            if (intValue > 0) R.string.body_on else R.string.body_off) }
            ?: ""
    }

    /**
     * Values reach the base sensor only when the state changes, so repeated readings of the same
     * state return false.
     */
    override fun update(updValues: FloatArray): Boolean {
        val oldOnBody = onBody
        val newOnBody = if (updValues.isNotEmpty()) updValues.first().toInt() else -1
        return if (newOnBody != oldOnBody) super.update(updValues) else false
    }
}
