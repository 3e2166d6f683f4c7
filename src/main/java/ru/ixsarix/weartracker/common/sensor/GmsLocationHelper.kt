/*
 * Wraps the Google Play services fused location and settings clients behind LocationHelper and
 * forwards every outcome to helperCallback, tagged with a source string ("settings", "current",
 * "update" or "availability"). The request is built lazily from highPriority, updateInterval and
 * minUpdateDistance on its first use. Those values must therefore be set before
 * getLocationSettings or requestLocationUpdates first runs, and later changes are not picked up.
 * One locationCallback instance is shared by requestLocationUpdates and stopLocationUpdates, so
 * the removal matches the registration.
 */
package ru.ixsarix.weartracker.common.sensor

import android.annotation.SuppressLint
import android.content.Context

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY
import com.google.android.gms.location.Priority.PRIORITY_PASSIVE

class GmsLocationHelper(
    private val context: Context,
    private val helperCallback: Callback,
) : LocationHelper() {
    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val settingsClient by lazy { LocationServices.getSettingsClient(context) }

    /**
     * Uses high accuracy when highPriority is true, otherwise passive, which only receives fixes
     * that other apps request.
     */
    private val locationRequest by lazy {
        LocationRequest.Builder(
            when (highPriority) {
                true -> PRIORITY_HIGH_ACCURACY
                else -> PRIORITY_PASSIVE
            }, updateInterval
        ).setMinUpdateDistanceMeters(minUpdateDistance).build()
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // A single result can batch several fixes, and each one is forwarded separately in
            // order.
            locationResult.locations.forEach {
                helperCallback.onLocationResult("update", it)
            }
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
            super.onLocationAvailability(availability)
            helperCallback.onLocationAvailability("availability", availability.isLocationAvailable)
        }
    }
    override fun getLocationSettings() {
        logger.i("getLocationSettings")
        // Cleared first, so settings stays null if the check fails.
        settings = null
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .build()
        settingsClient.checkLocationSettings(request)
            .addOnSuccessListener(context.mainExecutor) {
                // A response without states also stores null and reports it.
                settings = it?.locationSettingsStates?.let { s ->
                    Settings(
                        s.isGpsPresent, s.isGpsUsable,
                        s.isNetworkLocationPresent, s.isNetworkLocationUsable,
                        s.isLocationPresent, s.isLocationUsable,
                        s.isBlePresent, s.isBleUsable
                    )
                }
                helperCallback.onSettingsResult("settings", settings)
            }.addOnFailureListener(context.mainExecutor) {
                // Falls back to the exception class name when the exception has no message.
                helperCallback.onSettingsError("settings", it.message ?: "${it::class.simpleName}")
            }
    }

    @SuppressLint("MissingPermission")
    override fun getCurrentLocation() {
        // Asks for a fresh high-accuracy fix whatever highPriority says, and passes no
        // cancellation token. Listeners added without an executor run on the main thread.
        locationClient.getCurrentLocation(PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                helperCallback.onLocationResult("current", location)
            }.addOnFailureListener {
                helperCallback.onLocationFailed("current", it)
            }
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates() {
        // Updates arrive on the main looper. The returned task is not observed, so
        // onLocationRequest fires right after this call whether or not the registration later
        // succeeds.
        locationClient.requestLocationUpdates(
            locationRequest, locationCallback, context.mainLooper
        )
        helperCallback.onLocationRequest("update")
    }

    override fun stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback)
    }
}
