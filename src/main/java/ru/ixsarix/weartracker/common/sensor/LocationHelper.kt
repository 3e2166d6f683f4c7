/*
 * Defines the contract a location provider fulfils: four abstract operations that fetch location
 * settings, fetch one current fix, and start and stop continuous updates. Results go back through
 * Callback, and each callback carries a string tag. The companion's interval, distance and
 * priority values are process-wide mutable state that every instance shares. isHmsAvailable lets a
 * caller pick an implementation before constructing one.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.Context
import android.location.Location

import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability

import ru.ixsarix.weartracker.common.TrackerLogger

abstract class LocationHelper {
    data class Settings (
        val isGpsPresent: Boolean,
        val isGpsUsable: Boolean,
        val isNetworkLocationPresent: Boolean,
        val isNetworkLocationUsable: Boolean,
        val isLocationPresent: Boolean,
        val isLocationUsable: Boolean,
        val isBlePresent: Boolean,
        val isBleUsable: Boolean
    ) {
        /**
         * Each pair prints as present:usable, for example "Gps:true:false" for a GPS receiver that
         * exists but cannot be used.
         */
        override fun toString(): String {
            return "Gps:$isGpsPresent:$isGpsUsable " +
                    "Net:$isNetworkLocationPresent:$isNetworkLocationUsable " +
                    "Loc:$isLocationPresent:$isLocationUsable " +
                    "Ble:$isBlePresent:$isBleUsable"
        }
    }

    interface Callback {
        fun onSettingsResult(tag: String, settings: Settings?)
        fun onSettingsError(tag: String, msg: String)
        fun onLocationResult(tag: String, location: Location?)
        fun onLocationRequest(tag: String)
        fun onLocationFailed(tag: String, x: Exception)
        fun onLocationAvailability(tag: String, availability: Boolean)
    }

    companion object {
        var updateInterval = 10_000L
        var minUpdateDistance = 1f
        var highPriority = true

        /**
         * Only ConnectionResult.SUCCESS counts as available; any other status returns false.
         */
        fun isHmsAvailable(context: Context): Boolean =
            HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * The tag is the runtime subclass's simple name, so each implementation logs under its own
     * name.
     */
    internal val logger = TrackerLogger(this::class.simpleName.toString())
    var settings: Settings? = null
        internal set

    abstract fun getLocationSettings()
    abstract fun getCurrentLocation()
    abstract fun requestLocationUpdates()
    abstract fun stopLocationUpdates()
}
