// Replacement of Huawei HMS (not served by any registry): the members this app calls, backed by
// android.location.LocationManager. Not Huawei's code.
package com.huawei.hms.api

import android.content.Context
import android.location.LocationManager

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}

class HuaweiApiAvailability private constructor() {
    // available wherever the platform's location service is
    fun isHuaweiMobileServicesAvailable(context: Context): Int =
        if (context.getSystemService(LocationManager::class.java) != null) ConnectionResult.SUCCESS
        else ConnectionResult.SERVICE_MISSING

    companion object {
        private val instance = HuaweiApiAvailability()
        @JvmStatic fun getInstance() = instance
    }
}
