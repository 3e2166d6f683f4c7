/*
 * Runs a low-latency Bluetooth LE scan and reports each distinct advertisement to a
 * caller-supplied callback. start checks the inherited state, enabled and permission flags,
 * fetches the scanner on first use, optionally posts a main-looper timeout that calls stop, and
 * then begins scanning. stop cancels that timeout, stops the scan and calls the callback one last
 * time with a null device. The results list and resultCallback are shared between start, the scan
 * callback and stop.
 */
package ru.ixsarix.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import kotlin.time.Duration
import ru.ixsarix.lib.toHex

@SuppressLint("MissingPermission")
class BleScanner(
	val context: Context
) : Ble("Scanner", context) {
	private var scanner: BluetoothLeScanner? = null
	/**
	 * A null device means the scan has ended; the map is then whatever stop received as finalMd.
	 */
	private var resultCallback: (((BluetoothDevice?, Map<Int, ByteArray>?) -> Unit)?) = null

	private val scanSettings = ScanSettings.Builder()
		.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
		.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
		.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
		.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
		.setReportDelay(0)
		.build()

	private var handler: Handler? = null

	private val timeoutCallback: () -> Unit = {
		log("timeout")
		stop()
	}

	private val timeoutRunnable = Runnable { timeoutCallback() }

	/**
	 * Summary strings already reported in the current scan; start clears it.
	 */
	private val results = mutableListOf<String>()

	private val scanCallback = object : ScanCallback() {
		override fun onScanResult(callbackType: Int, result: ScanResult) {
			try {
				val device = result.device
				val adr = device?.address
				// Uses the advertised name, or the device's own name when the record's name is
				// null or empty.
				val name = result.scanRecord?.deviceName.takeUnless { it.isNullOrEmpty() } ?: device?.name
				var res = "$adr $name"
				val md = mutableMapOf<Int, ByteArray>()
				result.scanRecord?.manufacturerSpecificData?.apply {
					for (i in 0 until size()) {
						val k = keyAt(i)
						val v = valueAt(i)
						val ks = k.toHex("%04X")
						res += " md_$ks=" + v.toHex()
						md += k to v
					}
				}
				// Compares the whole summary string, so a repeat advertisement is dropped but the
				// same device with changed manufacturer data is reported again.
				if (res !in results) {
					results.add(res)
					log("scanned: $res")
					resultCallback?.invoke(device, md)
				}
			} catch (e: Exception) {
				err("  X: ${e.message}")
			}
		}

		override fun onBatchScanResults(results: MutableList<ScanResult>?) {
			log("scan batch results: ${results?.size}")
			super.onBatchScanResults(results)
		}

		override fun onScanFailed(errorCode: Int) {
			log("scan failed: $errorCode")
			super.onScanFailed(errorCode)
			// Ending the session here still gives the callback its final null-device call.
			stop()
		}
	}

	fun start(
		timeout: Duration = Duration.ZERO,
		filters: List<ScanFilter>? = null,
		callback: ((BluetoothDevice?, Map<Int, ByteArray>?) -> Unit)? = null
	): Boolean {
		log("start scan" + if (timeout.isPositive()) " for $timeout" else "")
		if (isStarted) {
			warn("  x: already started")
			// Returns true without replacing the callback, filters or timeout of the running scan.
			return true
		}
		if (!isEnabled) {
			err("  x: bluetooth is currently disabled")
			return false
		}
		if (!hasBluetoothPermission || !hasScanPermission) {
			log("  x: no permissions")
			return false
		}
		scanner ?: run {
			scanner = adapter?.bluetoothLeScanner
		}
		// A zero timeout leaves scanning on until stop is called.
		if (timeout != Duration.ZERO) {
			handler ?: run {
				handler = Handler(context.mainLooper)
			}
			handler?.postDelayed(timeoutRunnable, timeout.inWholeMilliseconds)
		}
		try {
			val scanFilters = filters ?: emptyList()
			for (filter in scanFilters) {
				log("  +$filter")
			}
			// The callback and seen-results are reset before startScan, so the new scan is not
			// filtered against the previous one.
			resultCallback = callback
			results.clear()
			if (callback == null) {
				warn("  x: result callback is null")
			}
			scanner?.startScan(scanFilters, scanSettings, scanCallback)
			log("  scanning...")
			isStarted = true
		} catch (e: Exception) {
			err("  X: ${e.message}")
			isStarted = false
		}
		return isStarted
	}

	fun stop(finalMd: Map<Int, ByteArray>? = null) {
		log("stop scan...")
		if (!isStarted) {
			log("  x: not started")
			return
		}
		// Removing the timeout first keeps it from calling stop again after a manual stop.
		handler?.removeCallbacks(timeoutRunnable)
		isStarted = false
		scanner?.stopScan(scanCallback)
		try {
			// Exceptions from the final callback are logged, not rethrown, so resultCallback is
			// still cleared.
			resultCallback?.invoke(null, finalMd)
		} catch (e: Exception) {
			log("  x: ${e.message}")
		}
		resultCallback = null
	}
}
