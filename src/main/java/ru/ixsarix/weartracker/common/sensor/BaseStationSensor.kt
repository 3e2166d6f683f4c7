/*
 * Reads the cells the phone is registered to from TelephonyManager and exposes them as a sensor.
 * register checks both location permissions, gets the TelephonyManager and runs
 * updateBaseStations, which rebuilds the station list and passes the stations' float values,
 * concatenated, to update. save and restore keep the list in preferences as JSON strings under
 * bs_0, bs_1 and so on, ended by an empty string. Icon, availability and toString all derive from
 * the current list.
 */
package ru.ixsarix.weartracker.common.sensor

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.hardware.SensorManager
import android.telephony.TelephonyManager
import androidx.core.content.PermissionChecker
import org.json.JSONObject
import ru.ixsarix.weartracker.common.BaseStation
import ru.ixsarix.weartracker.common.R

class BaseStationSensor : WearSensor(SENSOR_TYPE_BASE_STATION) {
    override val icon get() = if(baseStations.isEmpty()) R.drawable.na
                              else R.drawable.base_blue_64
    override val stringType = "base.station"
    private var telephonyManager: TelephonyManager? = null
    private val baseStations: MutableList<BaseStation> = mutableListOf()
    /**
     * Used only for logging; without a manager it yields "unknown[null]".
     */
    private val phoneType: String
        get() {
            val pt = telephonyManager?.phoneType
            if (pt == TelephonyManager.PHONE_TYPE_NONE) return ("none")
            if (pt == TelephonyManager.PHONE_TYPE_GSM) return ("GSM")
            if (pt == TelephonyManager.PHONE_TYPE_CDMA) return ("CDMA")
            if (pt == TelephonyManager.PHONE_TYPE_SIP) return ("SIP")
            return ("unknown[$pt]")
        }
    override val available get() = baseStations.isNotEmpty()
    override val isActive get() = telephonyManager != null

    override fun save(ed: SharedPreferences.Editor): Int {
        super.save(ed)
        // The empty string ends the list: with two stations bs_0 and bs_1 hold JSON and bs_2 is
        // "", so restore stops there even if bs_3 remains from an earlier, longer list.
        if( baseStations.isEmpty() )
            ed.putString("bs_0", "")
        else {
            baseStations.forEachIndexed { index, baseStation ->
                ed.putString("bs_$index", baseStation.toJSON().toString())
            }
            ed.putString("bs_${baseStations.size}", "")
        }
        return baseStations.size
    }
    override fun restore(pref: SharedPreferences): Int {
        super.restore(pref)
        baseStations.clear()
        // At most ten stations come back, however many were saved; an entry that fails to parse is
        // skipped without ending the loop.
        for(i in 0 until 10) {
            val sBs = pref.getString("bs_$i", "")
            if( sBs.isNullOrEmpty()) break
            try {
                val baseStation = BaseStation(JSONObject(sBs))
                baseStations.add(baseStation)
            } catch(e: Exception) {}
        }
        return baseStations.size
    }

    override fun register(ctx: Context, sm: SensorManager): Boolean {
        // Registering again first unregisters, clearing the manager and context.
        if(context != null) unregister()
        errorMessage = ""
        context = ctx
        val permList = listOf(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
        permList.forEach { permName ->
            val permission = PermissionChecker.checkSelfPermission(ctx, permName)
            if( permission != PermissionChecker.PERMISSION_GRANTED) {
                errorMessage = "no permissions"
                return false
            }
        }
        telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        log("phone type: $phoneType")
        // The result tells whether the first scan produced an update.
        return updateBaseStations()
    }
    override fun unregister(sm: SensorManager?): Boolean {
        super.unregister(sm)
        telephonyManager = null
        context = null
        return true
    }

    fun updateBaseStations(): Boolean {
        // Cleared first, so a null or empty cell list leaves no stations and returns false.
        baseStations.clear()
        val cellInfoList = telephonyManager?.allCellInfo
        if (cellInfoList != null && cellInfoList.isNotEmpty()) {
            val updValues: MutableList<Float> = mutableListOf()
            try {
                cellInfoList.forEach { ci ->
                    if (ci.isRegistered) {
                        val bs = BaseStation(ci)
                        // Cells whose type is null or empty are dropped; with two kept stations of
                        // n values each, update gets one array of 2n.
                        if (bs.type != null && bs.type!!.isNotEmpty()) {
                            baseStations.add(bs)
                            updValues.addAll(bs.toFloatArray())
                        }
                    }
                }
                return update(updValues.toFloatArray())
            } catch(e: Exception) {
                errorMessage = e.message ?: ""
                return false
            }
        }
        return false
    }
    override fun toString(): String {
        // Short strings are joined with no separator.
        val sb = StringBuilder()
        baseStations.forEach {
            sb.append(it.toShortString())
        }
        return sb.toString()
    }
}
