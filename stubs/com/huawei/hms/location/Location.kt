// Replacement of Huawei HMS location (not served by any registry): the members this app calls,
// backed by android.location.LocationManager. Not Huawei's code.
package com.huawei.hms.location

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.huawei.hmf.tasks.Task

class LocationRequest {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 3_600_000L
    var smallestDisplacement = 0f

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

class LocationResult(val locations: List<Location>)

class LocationAvailability(val isLocationAvailable: Boolean)

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
    open fun onLocationAvailability(availability: LocationAvailability?) {}
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(requests)
    }
}

class LocationSettingsStates(
    val isGnssPresent: Boolean, val isGnssUsable: Boolean,
    val isNetworkLocationPresent: Boolean, val isNetworkLocationUsable: Boolean,
    val isLocationPresent: Boolean, val isLocationUsable: Boolean,
    val isBlePresent: Boolean, val isBleUsable: Boolean,
)

class LocationSettingsResponse(val locationSettingsStates: LocationSettingsStates)

class SettingsClient(private val context: Context) {
    /**
     * The request is ignored and the task always succeeds with the current provider states,
     * whereas HMS fails the task when the settings do not meet the requests.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val lm = context.getSystemService(LocationManager::class.java)
        val providers = lm.allProviders
        val gps = LocationManager.GPS_PROVIDER in providers
        val network = LocationManager.NETWORK_PROVIDER in providers
        val ble = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        return Task.forResult(LocationSettingsResponse(LocationSettingsStates(
            gps, gps && lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
            network, network && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
            providers.isNotEmpty(), lm.isLocationEnabled,
            ble, ble && context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true)))
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val lm = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    // the newest fix that a provider keeps
    val lastLocation: Task<Location?>
        get() = Task.forResult(lm.allProviders.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeLocationUpdates(callback)
        // Only one platform provider is used, GPS for high accuracy and network for any other
        // priority, whereas HMS fuses several location sources.
        val provider = if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
            else LocationManager.NETWORK_PROVIDER
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onProviderEnabled(provider: String) = callback.onLocationAvailability(LocationAvailability(true))
            override fun onProviderDisabled(provider: String) = callback.onLocationAvailability(LocationAvailability(false))
        }
        listeners[callback] = listener
        lm.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, looper)
        return Task.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { lm.removeUpdates(it) }
        return Task.forResult(null)
    }
}

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    @JvmStatic fun getSettingsClient(context: Context) = SettingsClient(context)
}
