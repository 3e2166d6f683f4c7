/*
 * Base class for transports that send a string or key-value payload to a remote server named by a
 * URL, reporting back through a callback with a nullable Int and a string map. start parses the
 * URL into server, host and port, resolves the host, picks a random local port, then fetches
 * ConnectivityManager and logs the active network type. stop only drops the manager and the
 * transport label. lastRequestTime and requestLock hold millisecond timestamps where zero means
 * unset, and they drive isLocked and the two age properties.
 */
package ru.ixsarix.weartracker.common.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.net.InetAddress

import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import ru.ixsarix.weartracker.common.TrackerApp

abstract class WearTransport(open val context: Context, transportTag: String, private val defaultPort: Int = 0) {
    /**
     * Locked whenever requestLock holds a positive timestamp; unlock resets it to zero.
     */
    open fun isLocked(): Boolean { return requestLock > 0 }
    open fun unlock() {
        requestLock = 0
    }

    internal val tag: String = TrackerApp.appTag + ".Transport." + transportTag
    internal fun log (msg: String) { TrackerApp.logger.i(tag, msg) }
    internal fun err (msg: String) { TrackerApp.logger.e(tag, msg) }
    /**
     * Elapsed time since lastRequestTime, for example set at 1000 and read at 4000 ms gives 3
     * seconds; an unset zero gives Duration.ZERO rather than the age since epoch.
     */
    val lastRequestAge: Duration
        get() {
            return if (lastRequestTime == 0L) Duration.ZERO
            else (System.currentTimeMillis() - lastRequestTime).toDuration(DurationUnit.MILLISECONDS)
        }
    val requestLockAge: Duration
        get() {
            return if (requestLock == 0L) Duration.ZERO
            else (System.currentTimeMillis() - requestLock).toDuration(DurationUnit.MILLISECONDS)
        }

    private var connectionManager: ConnectivityManager? = null
    private var networkTransport = ""
    internal var lastRequestTime: Long = 0
    internal var requestLock:Long = 0

    internal var localPort = 0
    internal var remotePort = 0
    internal var remoteAddress: InetAddress? = null
    internal var remoteHost = ""
    internal var baseUrl = ""
    internal var baseSrv = ""

    @Throws(Exception::class)
    open fun start (url: String = "") {
        log("start: $url")
        baseUrl = url
        baseSrv = url.substringAfter("//").substringBefore("/")
        remoteHost = baseSrv.substringBefore(":")
        log ("resolve address: $remoteHost")
        // Resolution runs before the emptiness check below, so a DNS failure throws from here
        // first.
        remoteAddress = InetAddress.getByName(remoteHost)
        log ("  -> $remoteAddress")
        remotePort = baseSrv.substringAfter(":").toIntOrNull() ?: 0
        if (remotePort == 0) remotePort = defaultPort

        // random local port in 10000..64999
        localPort = (Random.nextInt(65000-10000) +10000)

        // Fields assigned above stay set even when this throws.
        if (baseUrl.isEmpty() || remoteHost.isEmpty())
            throw Exception("base url or host is empty")

        connectionManager = context.getSystemService(ConnectivityManager::class.java)
        checkNetworkStatus()
    }

    open fun stop() {
        log("stop")
        connectionManager = null
        networkTransport = ""
    }

    /**
     * Only logs the result; it neither fails start nor updates networkTransport. The capability
     * checks are ordered, so a network with both Wi-Fi and cellular reports "wifi".
     */
    private fun checkNetworkStatus() {
        connectionManager?.let {
            val networkCapability = it.getNetworkCapabilities(it.activeNetwork)
            var transport = ""
            networkCapability?.let { caps ->
               transport =  if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    "wifi"
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    "cellular"
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    "ethernet"
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                    "bluetooth"
                else ""
            }
            if (transport.isEmpty()) {
                err("network transport unavailable")
                return
            }
            log("network transport: $transport")
        }
    }

    abstract fun sendMessage(data: String,
                             headers: Map<String, String>? = null,
                             callback: (Int?, Map<String, String>)->Unit)

    abstract fun sendMessage(data: Map<String, String>,
                             headers: Map<String, String>? = null,
                             callback: (Int?, Map<String, String>)->Unit)
}
