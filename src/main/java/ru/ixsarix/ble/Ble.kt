/*
 * Wraps Android Bluetooth LE setup: it takes the BluetoothManager and adapter from the given
 * context, and offers logging, enable and permission helpers that the rest of the package reaches
 * through internal members. Permission checks are split by API level. On API 31 and above, the
 * scan, connect and advertise permissions are checked at runtime; below it, they are reported as
 * granted. Characteristic and Service are plain descriptions of a GATT layout, with optional read
 * and write callbacks per device. They are held in wantedServices for other code to use.
 */
package ru.ixsarix.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.UUID

open class Ble(tag: String, private val context: Context) {
    private val tag: String
    var wantedServices: List<Service>? = null
    var isStarted = false
        internal set
    /**
     * log() prints only messages whose level is at most this value. With the default of 9, calls
     * that use the default level print; setting it to 5 hides levels 6 to 9.
     */
    var logLevel: Int = 9
    internal val manager: BluetoothManager
    internal val adapter: BluetoothAdapter? // null on a device without Bluetooth

    init {
        this.tag = "Ble.$tag"
        manager = context.getSystemService(BluetoothManager::class.java)
        adapter = manager.adapter
    }

    internal fun log(msg: String, lvl: Int = 9) {
        if (lvl <= logLevel) {
            Log.i(tag, msg)
        }
    }

    internal fun warn(msg: String) {
        Log.w(tag, msg)
    }

    internal fun err(msg: String) {
        Log.e(tag, msg)
    }

    val isEnabled: Boolean
        get() = adapter?.isEnabled == true

    val isBleSupported: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * Returns true when Bluetooth is already on or when the system enable dialog was started. The
     * user's answer comes later through the activity's result callback with requestCode. Returns
     * false when there is no adapter or the connect permission is missing.
     */
    fun launchBtEnabler(activity: Activity, requestCode: Int = 111): Boolean {
        if (isEnabled) {
            return true
        } else if (adapter != null && hasConnectPermission) {
            activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
            return true
        }
        return false
    }

    /**
     * Android 12 gate: the runtime scan, connect and advertise permission checks and requests
     * apply only from this API level.
     */
    internal val isApi31: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    internal val isApi33: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    private fun hasPermission(p: String): Boolean {
        return context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only when both legacy permissions are granted; this check is not gated by API level.
     */
    val hasBluetoothPermission: Boolean
        get() = (hasPermission(Manifest.permission.BLUETOOTH)
                && hasPermission(Manifest.permission.BLUETOOTH_ADMIN))

    /**
     * Every permission request here uses request code 1, so results cannot be told apart by code.
     */
    fun requestBluetoothPermission(activity: Activity) {
        activity.requestPermissions(arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        ), 1)
    }

    val hasScanPermission: Boolean
        get() {
            // Below API 31 this reports granted without asking the system.
            return if (isApi31)
                hasPermission(Manifest.permission.BLUETOOTH_SCAN)
            else
                true
        }

    fun requestScanPermission(activity: Activity) {
        if (isApi31) {
            activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN), 1)
        }
    }

    val hasConnectPermission: Boolean
        get() {
            return if (isApi31)
                hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
            else
                true
        }

    fun requestConnectPermission(activity: Activity) {
        if (isApi31) {
            activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
    }

    val hasAdvertisePermission: Boolean
        get() {
            // Like scan and connect, advertise is checked from API 31.
            return if (isApi31)
                hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
            else
                true
        }

    /**
     * props holds letters from propsToString. The callbacks receive the remote device, so values
     * can differ per peer.
     */
    data class Characteristic(val uuid: UUID, val name: String, val props: String,
                              val onReadValue: ((BluetoothDevice) -> ByteArray)? = null,
                              val onWriteValue: ((BluetoothDevice, ByteArray) -> Boolean)? = null) {
        companion object {
            /**
             * Letters always appear in the order r, n, i, w; both write kinds map to one w. For
             * example, READ or NOTIFY gives "rn".
             */
            fun propsToString(props: Int): String {
                var s = ""
                if ((props and BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    s += "r"
                }
                if ((props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    s += "n"
                }
                if ((props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    s += "i"
                }
                if ((props and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    s += "w"
                }
                return s
            }
        }
    }

    class Service(val uuid: UUID, val name: String, val characteristics: List<Characteristic>? = null) {
        override fun toString(): String {
            // Service "Battery" with characteristics A and B prints "Battery[A, B]"; null
            // characteristics print "Battery[null]".
            return "$name[${characteristics?.joinToString { c -> c.name }}]"
        }
    }

    class BleException(message: String) : Exception(message) {

    }

    companion object {
        /**
         * Standard Client Characteristic Configuration descriptor, which peers write to turn
         * notifications or indications on.
         */
        val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
