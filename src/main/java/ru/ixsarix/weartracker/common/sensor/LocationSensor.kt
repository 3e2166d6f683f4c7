/*
 * Adapts a LocationHelper to the WearSensor model. register checks permission, chooses the HMS or
 * GMS helper, clears earlier settings and then asks for settings, one current fix and continuous
 * updates, in that order. Results come back through locationHelperCallback: settings set
 * isGpsEnabled, and fixes pass through updateLocation. updateLocation filters each fix and pushes
 * a seven-value array into the base sensor. restore reads that same array back into a Location.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.Context
import android.content.SharedPreferences
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.PermissionChecker

import java.util.Locale

import kotlin.math.abs

import ru.ixsarix.weartracker.common.R

class LocationSensor : WearSensor(SENSOR_TYPE_LOCATION) {
    private var locationHelper: LocationHelper? = null
    /**
     * Null means unknown. register resets it, and it is then set either from the settings result
     * or from the LocationManager fallback on a settings error.
     */
    var isGpsEnabled: Boolean? = null
        private set

    var location: Location? = null
        private set
    var extraLocation: Location? = null

    val vector: LocationVector = LocationVector()

    var settings: LocationHelper.Settings? = null
        private set

    override val stringType: String = "android.location"

    /**
     * A fix with accuracy 50 m shows green, while 150 m or no accuracy at all shows blue; with no
     * location the icon is na.
     */
    override val icon: Int
        get() {
            val location = this.location ?: return R.drawable.na
            return if (location.hasAccuracy() && location.accuracy < 100F)
                R.drawable.location_green
            else
                R.drawable.location_blue
        }

    init {
        updateAccuracy = 4
    }

    override val available: Boolean
        get() = location != null

    override val isActive: Boolean
        get() = locationHelper != null

    /**
     * The value order is latitude, longitude, accuracy, altitude, vertical accuracy, speed,
     * bearing, the same order updateLocation writes. Altitude and vertical accuracy are restored
     * only together, so a count of 4 restores neither.
     */
    override fun restore(pref: SharedPreferences): Int {
        super.restore(pref)
        val count = values.size
        // Location is rebuilt unless latitude and longitude are both 0. Otherwise the current
        // location is kept.
        if (count >= 2 && (values[0] != 0f || values[1] != 0f)) {
            if (location == null)
                location = Location("")
            // updateTime has already been restored by super.restore.
            location?.time = updateTime
            location?.latitude = values[0].toDouble()
            location?.longitude = values[1].toDouble()

            if (count >= 3) location?.accuracy = values[2]
            if (count >= 5) {
                location?.altitude = values[3].toDouble()
                location?.verticalAccuracyMeters = values[4]
            }
            if (count >= 6) location?.speed = values[5]
            if (count >= 7) location?.bearing = values[6]
        }
        return count
    }

    override fun register(ctx: Context, sm: SensorManager): Boolean {
        if (!super.register(ctx, sm)) return false
        // Registering again stops the current helper's updates before a new one is created.
        if (locationHelper != null) unregister()

        if (PermissionChecker.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PermissionChecker.PERMISSION_GRANTED) {
            // No helper is created and the sensor stays inactive.
            errorMessage = "no permissions"
            return false
        }

        val helper: LocationHelper =
            if (LocationHelper.isHmsAvailable(ctx)) {
                log("using HMS")
                HmsLocationHelper(ctx, locationHelperCallback)
            } else {
                log("using GMS")
                GmsLocationHelper(ctx, locationHelperCallback)
            }
        locationHelper = helper
        settings = null
        isGpsEnabled = null
        helper.getLocationSettings()
        locationHelper?.getCurrentLocation()
        locationHelper?.requestLocationUpdates()

        // This is true here because a helper has just been assigned.
        return isActive
    }

    override fun unregister(sm: SensorManager?): Boolean {
        super.unregister(sm)
        locationHelper?.stopLocationUpdates()
        locationHelper = null
        // This returns true whatever the base class reports.
        return true
    }

    fun getCurrentLocation() {
        locationHelper?.getCurrentLocation()
    }

    private var updateIntervalSec = 30
    /**
     * The first fix is always accepted. A later fix is rejected if its accuracy is NaN, if both
     * latitude and longitude moved by less than 0.0001°, or if its time is within 10 s of the held
     * fix in either direction. For example, a held time of 100000 and a new time of 108000 differ
     * by 8000, which is under 10000, so the fix is rejected. An accepted fix replaces location
     * before update runs, even if update then returns false.
     */
    fun updateLocation(loc: Location): Boolean {
        if (location != null) {
            if (loc.accuracy.isNaN()) return false
            // ignore positions that barely moved
            if (abs(location?.let { it.latitude - loc.latitude } ?: 0.0) < 0.0001
                && abs(location?.let { it.longitude - loc.longitude } ?: 0.0) < 0.0001
            ) return false
            // ignore updates that come too soon
            if (abs((location?.time ?: Long.MAX_VALUE) - loc.time) < 10_000L) return false
        }
        val s1 = location?.let { String.format(Locale.ROOT, "%.5f,%.5f",
            it.latitude, it.longitude) } ?: "null"
        val s2 = String.format(Locale.ROOT, "%.5f,%.5f",
            loc.latitude, loc.longitude)
        log("update: $s1 -> $s2")
        location = loc
        return update(floatArrayOf(
            loc.latitude.toFloat(),
            loc.longitude.toFloat(),
            loc.accuracy,
            loc.altitude.toFloat(),
            loc.verticalAccuracyMeters,
            loc.speed,
            loc.bearing
        ))
    }

    override fun toString(): String {
        val loc = location ?: return ""
        return String.format(Locale.ROOT,"%.4f, %.4f", loc.latitude, loc.longitude)
    }

    private val locationHelperCallback = object : LocationHelper.Callback {
        override fun onSettingsResult(tag: String, settings: LocationHelper.Settings?) {
            log("settingsResult[$tag]: $settings")
            this@LocationSensor.settings = settings
            // GPS counts as enabled only when it is both present and usable; null settings give
            // false.
            this@LocationSensor.isGpsEnabled = settings != null && settings.isGpsPresent && settings.isGpsUsable
        }

        override fun onSettingsError(tag: String, msg: String) {
            log("settingsError[$tag]: $msg")
            // This falls back to the platform LocationManager. The value stays null when there is
            // no context or no service.
            this@LocationSensor.isGpsEnabled =
                this@LocationSensor.context?.getSystemService(LocationManager::class.java)
                    ?.isProviderEnabled(LocationManager.GPS_PROVIDER)
            log("isGpsEnabled: $isGpsEnabled")
        }

        override fun onLocationResult(tag: String, location: Location?) {
            log("locationResult[$tag]: $location")
            // Null fixes are dropped, and whether updateLocation accepted the fix is ignored.
            if (location != null) updateLocation(location)
        }

        override fun onLocationRequest(tag: String) {
            log("locationRequest[$tag]")
        }

        override fun onLocationFailed(tag: String, x: Exception) {
            err("locationFailed[$tag]: ${x.message}")
        }

        override fun onLocationAvailability(tag: String, availability: Boolean) {
            log("locationAvailability[$tag]: $availability")
        }
    }
}
