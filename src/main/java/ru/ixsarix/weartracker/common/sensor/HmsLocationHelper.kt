/*
 * Offers the same contract as the Google helper, but on Huawei Mobile Services, with results sent
 * to helperCallback under the same source tags. The shared locationRequest starts with library
 * defaults. It is configured from highPriority, updateInterval and minUpdateDistance only inside
 * requestLocationUpdates, each time that runs, so a settings check made before that call tests the
 * default request. A single locationCallback is used for both registering and removing updates.
 */
package ru.ixsarix.weartracker.common.sensor

import android.annotation.SuppressLint
import android.content.Context

import com.huawei.hms.location.LocationAvailability
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.huawei.hms.location.LocationSettingsRequest

class HmsLocationHelper(
    private val context: Context,
    private val helperCallback: Callback,
) : LocationHelper() {
    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val settingsClient by lazy { LocationServices.getSettingsClient(context) }
    private val locationRequest: LocationRequest by lazy { LocationRequest() }

    private val locationCallback = object : LocationCallback() {
        // A null result forwards nothing.
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            locationResult?.locations?.forEach {
                helperCallback.onLocationResult("update", it)
            }
        }

        override fun onLocationAvailability(availability: LocationAvailability?) {
            super.onLocationAvailability(availability)
            // A null availability is reported as unavailable.
            helperCallback.onLocationAvailability("availability", availability?.isLocationAvailable ?: false)
        }
    }

    override fun getLocationSettings() {
        logger.i("getLocationSettings")
        val request = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
        settingsClient.checkLocationSettings(request)
            .addOnSuccessListener(context.mainExecutor) {
                // Unlike the Google helper, settings is not cleared beforehand, so a failed check
                // leaves the previous value in place.
                settings = it?.locationSettingsStates?.let { s ->
                    Settings(
                        s.isGnssPresent, s.isGnssUsable,
                        s.isNetworkLocationPresent, s.isNetworkLocationUsable,
                        s.isLocationPresent, s.isLocationUsable,
                        s.isBlePresent, s.isBleUsable
                    )
                }
                helperCallback.onSettingsResult("settings", settings)
            }.addOnFailureListener(context.mainExecutor) {
                helperCallback.onSettingsError("settings", it.message ?: "${it::class.simpleName}")
            }
    }

    @SuppressLint("MissingPermission")
    override fun getCurrentLocation() {
        // Returns the cached last known location rather than requesting a fresh fix, and a
        // successful task can still carry a null result.
        locationClient.lastLocation.addOnCompleteListener {
            when (it.isSuccessful) {
                true -> helperCallback.onLocationResult("current", it.result)
                else -> helperCallback.onLocationFailed("current", it.exception)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates() {
        // Mutates the single shared request, so each call overwrites the previous configuration.
        // When highPriority is false it uses balanced power, not passive as the Google helper
        // does.
        locationRequest.apply {
            priority = when (highPriority) {
                true -> LocationRequest.PRIORITY_HIGH_ACCURACY
                else -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }
            interval = updateInterval
            smallestDisplacement = minUpdateDistance
        }
        // As in the Google helper, onLocationRequest fires without waiting for the registration
        // task.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, context.mainLooper)
        helperCallback.onLocationRequest("update")
    }

    override fun stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback)
    }
}
