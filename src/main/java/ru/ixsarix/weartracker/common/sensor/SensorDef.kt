/*
 * Maps a sensor type to how it is shown. The constructor picks a Def of resource ids for the type,
 * platform or app-defined. sign is taken from the sensorTypes name of the type, and name uses the
 * given defName, the type's string resource or sign, in that order. sensorIcon chooses between the
 * coloured and the gray icon.
 */
package ru.ixsarix.weartracker.common.sensor

import android.hardware.Sensor
import ru.ixsarix.weartracker.common.R
import ru.ixsarix.weartracker.common.TrackerApp

/**
 * A sensor type's short sign (log tags, saved state keys), display name and icons.
 */
class SensorDef(type: Int, defName: String = "") {
    /**
     * String and drawable resource ids; a name of 0 means the type has no string of its own.
     */
    private class Def(val name: Int, val icon: Int, val iconGray: Int)

    /**
     * Any other type gets generic sensor icons and no name resource.
     */
    private val def = when (type) {
        Sensor.TYPE_ACCELEROMETER -> Def(R.string.accelerometer, R.drawable.accelerometer, R.drawable.accelerometer_gray)
        Sensor.TYPE_MAGNETIC_FIELD -> Def(R.string.magnetic, R.drawable.magnet, R.drawable.magnet_gray)
        Sensor.TYPE_GYROSCOPE -> Def(R.string.gyroscope, R.drawable.gyroscope, R.drawable.gyroscope_gray)
        Sensor.TYPE_LIGHT -> Def(R.string.light, R.drawable.sun, R.drawable.sun_gray)
        Sensor.TYPE_PRESSURE -> Def(R.string.pressure, R.drawable.barometer, R.drawable.barometer_gray)
        Sensor.TYPE_RELATIVE_HUMIDITY -> Def(R.string.humidity, R.drawable.humidity, R.drawable.humidity_gray)
        Sensor.TYPE_AMBIENT_TEMPERATURE -> Def(R.string.temperature, R.drawable.termometer, R.drawable.termometer_gray)
        Sensor.TYPE_SIGNIFICANT_MOTION -> Def(R.string.sign_motion, R.drawable.sign_motion, R.drawable.sign_motion_gray)
        Sensor.TYPE_MOTION_DETECT -> Def(R.string.motion, R.drawable.motion, R.drawable.motion_gray)
        Sensor.TYPE_STEP_COUNTER -> Def(R.string.step_counter, R.drawable.footprint_blue, R.drawable.footprint_gray)
        Sensor.TYPE_HEART_RATE -> Def(R.string.heart_rate, R.drawable.heart_red, R.drawable.heart_gray)
        Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT -> Def(R.string.body, R.drawable.watch_on_hand_green, R.drawable.watch_on_hand_gray)
        SENSOR_TYPE_SETTINGS -> Def(R.string.settings, R.drawable.gear, R.drawable.gear_gray)
        SENSOR_TYPE_BATTERY -> Def(R.string.battery, R.drawable.battery, R.drawable.battery_gray)
        SENSOR_TYPE_LOCATION -> Def(R.string.location, R.drawable.location_green, R.drawable.location_gray)
        SENSOR_TYPE_BASE_STATION -> Def(R.string.base_station, R.drawable.base_blue_64, R.drawable.base_gray_64)
        SENSOR_TYPE_WIFI -> Def(R.string.wifi_networks, R.drawable.wifi_icon_blue, R.drawable.wifi_icon_gray)
        SENSOR_TYPE_ACTIVITY -> Def(R.string.activity, R.drawable.activity_icon_green, R.drawable.activity_icon_gray)
        SENSOR_TYPE_PLACE -> Def(R.string.place, R.drawable.home_blue_bold, R.drawable.home_gray_bold)
        SENSOR_TYPE_BAND -> Def(R.string.band, R.drawable.band_blue, R.drawable.band_gray)
        else -> Def(0, R.drawable.sensor_blue, R.drawable.sensor_gray)
    }

    // "heart_rate" for android.sensor.heart_rate, "battery" for the app's own battery type
    val sign: String = sensorTypes[type]?.substringAfterLast('.') ?: "sensor_$type"

    /**
     * For a type that is neither in sensorTypes nor given a defName, say 999, both sign and name
     * are "sensor_999".
     */
    val name: String = defName.ifEmpty { if (def.name != 0) TrackerApp.instance.getString(def.name) else sign }

    /**
     * The gray icon marks an inactive sensor.
     */
    fun sensorIcon(active: Boolean) = if (active) def.icon else def.iconGray
}
