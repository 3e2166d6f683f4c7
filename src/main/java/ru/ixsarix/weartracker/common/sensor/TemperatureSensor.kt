/*
 * Shows ambient temperature in whole degrees, or an empty string without a reading.
 */
package ru.ixsarix.weartracker.common.sensor

import android.hardware.Sensor

/**
 * Ambient temperature, °C.
 */
class TemperatureSensor : WearSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) {
    override fun toString(): String = if (available) "$intValue °C" else ""
}
