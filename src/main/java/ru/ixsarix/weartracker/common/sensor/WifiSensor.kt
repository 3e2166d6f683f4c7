/*
 * Tracks the Wi-Fi access points seen by scans, and the network the device is connected to, as a
 * WearSensor. register checks the places setting, permissions, system services and the Wi-Fi
 * state. It then registers a broadcast receiver for scan results and starts a scan, and update
 * repeats the scan. Each updated scan result rebuilds wifiStations and sets updated when the set
 * of access points changes, then starts a lookup of the connected station that ends in
 * finishGetConnected. save and restore keep the station list in SharedPreferences under indexed
 * "wifi_" keys.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TransportInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import org.json.JSONObject

import ru.ixsarix.weartracker.common.R
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.TrackerConstants
import ru.ixsarix.weartracker.common.WifiStation

class WifiSensor : WearSensor(SENSOR_TYPE_WIFI) {
    private var wifiManager: WifiManager? = null
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Shows the placeholder icon until a scan or restore has produced at least one station.
     */
    override val icon: Int
        get() = if (wifiStations.isEmpty()) {
            R.drawable.na
        } else {
            R.drawable.wifi_icon_blue
        }

    override val stringType = "wifi"
    override val available get() = wifiStations.isNotEmpty()

    /**
     * Set to true only at the end of a successful register, and update checks it before scanning.
     */
    private var isStarted = false
    override val isActive: Boolean
        get() = isStarted

    /**
     * Stays null until register reads the state from WifiManager.
     */
    var isWifiEnabled: Boolean? = null
        private set

    /**
     * Holds the result of the most recent startScan attempt; it is null before the first scan.
     */
    var scanStatus: Boolean? = null
        private set

    /**
     * Holds the uid of the connected station before the current scan, or an empty string if none;
     * finishGetConnected compares against it to decide whether to set updated.
     */
    private var oldConnected: String = ""
    var wifiConnected: WifiStation? = null
        private set

    val wifiStations: MutableList<WifiStation> = arrayListOf()

    /**
     * Writes each station as JSON under prefix plus index, then an empty string at index cnt so
     * restore stops there; with 3 stations it writes wifi_0 to wifi_2 and sets wifi_3 to "", which
     * hides leftovers from an earlier, longer list.
     */
    private fun saveStations(ed: SharedPreferences.Editor, prefix: String, lst: List<WifiStation>): Int {
        val cnt = lst.size
        for (i in 0 until cnt) {
            ed.putString("$prefix$i", lst[i].toJson().toString())
        }
        ed.putString(prefix + cnt, "")
        return cnt
    }

    override fun save(ed: SharedPreferences.Editor): Int {
        super.save(ed)
        return saveStations(ed, "wifi_", wifiStations)
    }

    /**
     * Reads at most 100 keys and stops at the first one that is missing or empty; entries that are
     * empty, duplicated under WifiStation equality, or that fail to parse are skipped. Returns how
     * many stations were kept.
     */
    private fun restoreStations(pref: SharedPreferences, prefix: String, lst: MutableList<WifiStation>): Int {
        lst.clear()
        for (i in 0 until 100) {
            val json = pref.getString(prefix + i, "")
            if (json.isNullOrEmpty())
                break
            try {
                val station = WifiStation(JSONObject(json))
                if (station.isNotEmpty() && lst.find { it == station } == null) {
                    lst.add(station)
                }
            } catch (e: Exception) {
            }
        }
        return lst.size
    }

    override fun restore(pref: SharedPreferences): Int {
        super.restore(pref)
        wifiStations.clear()
        return restoreStations(pref, "wifi_", wifiStations)
    }

    /**
     * Marks an update and refreshes updateTime only when there were stations to drop; always
     * returns true.
     */
    override fun clear(): Boolean {
        super.clear()

        if (wifiStations.isNotEmpty()) {
            log("clear stations")
            wifiStations.clear()
            updateTime = System.currentTimeMillis()
            updated = true
        }

        return true
    }

    override fun register(ctx: Context, sm: SensorManager): Boolean {
        // Reset first, so any early return below leaves the sensor inactive.
        isStarted = false

        if (!TrackerApp.config.usePlaces) {
            return error("places disabled")
        }

        if (!super.register(ctx, sm)) {
            return false
        }

        // A manager left set by an earlier register means the receiver may still be registered, so
        // that registration is torn down before a new one is made.
        if (wifiManager != null) {
            unregister()
        }

        errorMessage = ""
        context = ctx

        for (perm in TrackerConstants.wiFiPermissions) {
            if (ctx.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return error("no permission [$perm]")
            }
        }

        wifiManager = ctx.getSystemService(WifiManager::class.java)
        if (wifiManager == null) {
            return error("no wifi manager")
        }

        connectivityManager = ctx.getSystemService(ConnectivityManager::class.java)
        if (connectivityManager == null) {
            return error("no connectivity manager")
        }

        isWifiEnabled = wifiManager?.isWifiEnabled
        log("wifi enabled: $isWifiEnabled")
        if (isWifiEnabled != true) {
            return error("wifi disabled")
        }

        // The receiver is registered before the scan starts so that it can receive the
        // scan-results broadcast.
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        context?.registerReceiver(wifiScanReceiver, intentFilter)

        scanStatus = scanNetworks()

        isStarted = true
        return true
    }

    override fun unregister(sm: SensorManager?): Boolean {
        val registeredWith = context // the base class clears it
        super.unregister(sm)

        isStarted = false
        wifiManager = null

        try {
            registeredWith?.unregisterReceiver(wifiScanReceiver)
        } catch (e: IllegalArgumentException) {
            log("  x: scan receiver not registered") // register stopped before it
        }

        // getConnected registers connectivityCallback only on API 31 and above, so removal is
        // attempted only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                connectivityManager?.unregisterNetworkCallback(connectivityCallback)
            } catch (e: IllegalArgumentException) {
                log("  x: network callback not registered") // no query pending
            }
        }
        connectivityManager = null

        return true
    }

    /**
     * When the sensor is not started, stale stations are dropped instead of scanning.
     */
    fun update() {
        if (!isStarted) {
            if (wifiStations.isNotEmpty()) {
                clear()
            }
            return
        }

        scanStatus = scanNetworks()
    }

    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // When EXTRA_RESULTS_UPDATED is false, the previous list and connected station are
            // kept unchanged.
            val isUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            log("scan result: $isUpdated")

            if (isUpdated) {
                val wifiOld = toShortString().ifEmpty { "<none>" }

                wifiStations.clear()
                // The previous connected uid is saved before it is cleared, so finishGetConnected
                // can tell whether the connection changed.
                oldConnected = wifiConnected?.uid ?: ""
                wifiConnected = null

                val scanResults = wifiManager?.scanResults
                // A null result list, as after unregister clears wifiManager, takes the else
                // branch but adds nothing.
                if (scanResults?.isEmpty() == true) {
                    log("  [scan result] x: no results")
                } else {
                    val lst: ArrayList<WifiStation> = arrayListOf()

                    scanResults?.forEach { result ->
                        @Suppress("DEPRECATION")
                        val ssid = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            result.SSID
                        } else {
                            result.wifiSsid.toString()
                        }
                        val bssid = result.BSSID
                        val lvl = result.level

                        // wifiStandard exists on ScanResult only from API 30, so older systems
                        // record 0.
                        val standard = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            0
                        } else {
                            result.wifiStandard
                        }

                        // Entries with an empty SSID or BSSID are not recorded.
                        if (ssid.isNotEmpty() && bssid.isNotEmpty()) {
                            lst.add(WifiStation(ssid, bssid, lvl, standard))
                        }
                    }

                    // Sorting by SSID makes the order of the list, and so of the before and after
                    // strings, independent of scan order across network names.
                    lst.sortedBy { st -> st.ssid }.forEach { st -> wifiStations.add(st) }
                }

                val wifiNew = toShortString().ifEmpty { "<none>" }

                // Only BSSID and SSID pairs are compared, so a change in signal level alone does
                // not set updated.
                if (wifiNew != wifiOld) {
                    log("  [scan result] wifi updated: $wifiOld -> $wifiNew")
                    updateTime = System.currentTimeMillis()
                    updated = true
                }

                // The connected lookup runs only when the scan found stations; otherwise
                // wifiConnected stays null.
                if (wifiStations.isNotEmpty()) {
                    getConnected()
                }
            }
        }
    }

    /**
     * Stamps updateTime on every attempt, even one that fails. If startScan returns false, the
     * stations are cleared and the connected station is still looked up. An exception is reported
     * through error, and the method returns false.
     */
    private fun scanNetworks(): Boolean {
        var success = false

        log("scan WiFi networks")
        updateTime = System.currentTimeMillis()

        if (context == null) {
            errorMessage = ""
            error("scan: no context")
            return false
        }

        if (wifiManager == null) {
            error("scan: no WiFi manager")
            return false
        }

        log("start scan")
        try {
            success = wifiManager!!.startScan()
            if (success) {
                log("  [start scan] -> success")
            } else {
                err("  [start scan] -> failure")
                clear()
                getConnected()
            }
        } catch (e: Exception) {
            error("[start scan] X: ${e.message}")
        }

        return success
    }

    // on API 31+ location info must be requested explicitly to get SSID/BSSID
    private val connectivityCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Both callback variants share the same handling: any failure, including transport info
        // that is not a WifiInfo, ends the lookup with null.
        object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                try {
                    val transportInfo: TransportInfo? = capabilities.transportInfo
                    if (transportInfo != null) {
                        finishGetConnected(parseWifiInfo(transportInfo as WifiInfo))
                    } else {
                        finishGetConnected(null)
                    }
                } catch (e: Exception) {
                    err("  [get connected] X: ${e.message}")
                    finishGetConnected(null)
                }
            }
        }
    } else {
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                try {
                    val transportInfo: TransportInfo? = capabilities.transportInfo
                    if (transportInfo != null) {
                        finishGetConnected(parseWifiInfo(transportInfo as WifiInfo))
                    } else {
                        finishGetConnected(null)
                    }
                } catch (e: Exception) {
                    err("  [get connected] X: ${e.message}")
                    finishGetConnected(null)
                }
            }
        }
    }

    /**
     * Builds a station from the current connection's info; the standard is 0 below API 30,
     * matching the scan path.
     */
    private fun parseWifiInfo(wifiInfo: WifiInfo): WifiStation {
        @Suppress("DEPRECATION")
        val ssid = wifiInfo.ssid
        val bssid = wifiInfo.bssid
        val lvl = wifiInfo.rssi

        val standard = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            0
        } else {
            wifiInfo.wifiStandard
        }

        return WifiStation(ssid, bssid, lvl, standard)
    }

    /**
     * Sets updated when the connected uid differs from the one before the scan; for example,
     * oldConnected "" and a new connected station give an update. On API 31 and above, it
     * unregisters the callback, so each lookup handles one delivery.
     */
    private fun finishGetConnected(connected: WifiStation?) {
        log("  [get connected] finish: $connected")

        wifiConnected = connected
        val wifiNew = wifiConnected?.uid ?: ""

        if (wifiNew != oldConnected) {
            log("  [get connected] update: $oldConnected -> $wifiNew")
            updated = true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            connectivityManager?.unregisterNetworkCallback(connectivityCallback)
        }
    }

    /**
     * Returns false only when the API level is below 29, or when the context or connectivity
     * manager is missing. Otherwise it returns true once the lookup has started or finished, even
     * if the lookup failed and was completed with null.
     */
    private fun getConnected(): Boolean {
        log("get connected")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            log("  [get connected] x: unavailable on API ${Build.VERSION.SDK_INT}")
            return false
        }

        if (context == null) {
            err("  [get connected] x: no context")
            return false
        }

        if (connectivityManager == null) {
            err("  [get connected] x: no connectivity manager")
            return false
        }

        try {
            // On API 31 and above, the answer arrives later in onCapabilitiesChanged, not before
            // this method returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val req = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build()
                connectivityManager!!.registerNetworkCallback(req, connectivityCallback)
            } else {
                @Suppress("DEPRECATION")
                val wifiInfo = wifiManager?.connectionInfo
                if (wifiInfo != null ) {
                    finishGetConnected(parseWifiInfo(wifiInfo))
                } else {
                    finishGetConnected(null)
                }
            }
        } catch(e: Exception) {
            err("  [get connected] X: ${e.message}")
            finishGetConnected(null)
        }

        return true
    }

    /**
     * Produces "bssid,ssid;" for each station, or an empty string with no stations; the scan
     * receiver uses it to detect changes.
     */
    fun toShortString(): String {
        val sb = StringBuilder()
        wifiStations.forEach { wst ->
            sb.append("${wst.bssid},${wst.ssid};")
        }
        return sb.toString()
    }

    /**
     * A "*" marks the connected station, found by WifiStation equality.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        wifiStations.forEach { wst ->
            if (wst == wifiConnected) {
                sb.append("*")
            }
            sb.append(wst.toShortString())
        }
        return sb.toString()
    }

    /**
     * Puts the connected station first, then the others by descending signal level. Once the text
     * is longer than maxLength minus 20, each remaining station is skipped; with maxLength 100,
     * stations stop being added after 80 characters. A maxLength of 0 or less means no limit.
     */
    fun toString(maxLength: Int): String {
        val sb = StringBuilder()

        // The connected station is printed only if it also appears in the scanned list.
        if (wifiConnected?.isNotEmpty() == true) {
            wifiStations.forEach { wst ->
                if (wst == wifiConnected) {
                    sb.append("*${wst.toShortString()}")
                }
            }
        }

        wifiStations.sortedByDescending { wst -> wst.lvl }.forEach { wst ->
            if (maxLength > 0 && sb.length > maxLength - 20) {
                return@forEach
            }

            if (wst != wifiConnected) {
                sb.append(wst.toShortString())
            }
        }

        return sb.toString()
    }
}
