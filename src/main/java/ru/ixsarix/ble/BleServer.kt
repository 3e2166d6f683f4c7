/*
 * Runs an Android Bluetooth LE GATT server. start turns the base class's wantedServices
 * description into primary services with read, write and notify characteristics, and
 * startAdvertising makes the device discoverable with connectable advertising that carries
 * manufacturer data. gattServerCallback answers client requests by looking each characteristic up
 * in wantedServices and calling its onReadValue or onWriteValue handler. It also tracks which
 * devices enabled notifications through the CCC descriptor. gattServer, advertiser,
 * registeredDevices and isStarted are shared between the public methods and the platform
 * callbacks. notifyCharacteristicChanged and stop only do their work after a successful start.
 */
package ru.ixsarix.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import java.util.UUID

import kotlin.time.Duration

import ru.ixsarix.lib.toHex

/**
 * The context registers the adapter state receiver and opens the GATT server, so it must stay
 * valid from start until stop.
 */
class BleServer(
    private val context: Context,
) : Ble("Server", context) {
    /**
     * These are the only states passed to the connection callback; any other profile state is only
     * logged.
     */
    enum class ConnectionState {
        Connected,
        Disconnected,
    }

    /**
     * Replaced on every start that passes the permission and enabled checks, even when opening the
     * server fails afterwards.
     */
    private var connStateCallback: ((BluetoothDevice, ConnectionState) -> Unit)? = null
    /**
     * Set at once from the outcome of the startAdvertising call, then overwritten when
     * advertiseCallback reports the real platform result; stopAdvertising clears it.
     */
    var isAdvertisingStarted = false
        private set
    /**
     * Read on each startAdvertising, so changes take effect only on the next call; each key goes
     * to AdvertiseData as a manufacturer id.
     */
    var manufacturerData: Map<Int, ByteArray>? = null
    var deviceName: String = ""

    /**
     * The checks run in this order: already started, then permission, then adapter enabled. Each
     * failed check returns false before the receiver is registered. It returns true only when the
     * server opened and every service was built without an exception. A null wantedServices still
     * counts as success, with a server that has no services.
     */
    fun start(connectionStateCallback: ((BluetoothDevice, ConnectionState) -> Unit)? = null): Boolean {
        log("try start")
        if (isStarted) {
            warn("  x: already started")
            return false
        }
        if (!hasConnectPermission) {
            warn("  x: no permission")
            return false
        }
        if (!isEnabled) {
            log("  x: bluetooth is currently disabled")
            return false
        }
        // The callback is stored before the try block, so a start that fails later still replaces
        // the previous callback.
        connStateCallback = connectionStateCallback

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered here and unregistered in stop, which runs this only when isStarted is set,
        // or below when the start fails.
        context.registerReceiver(bluetoothReceiver, filter)

        log("  -> bluetooth enabled, starting services: ${wantedServices?.count()}")

        try {
            gattServer = manager.openGattServer(context, gattServerCallback)

            if (gattServer == null) {
                throw Exception("can't create gatt server")
            }

            // Each wanted service becomes one primary service, and each characteristic's flags are
            // read from its props.
            wantedServices?.forEach { wantedService ->
                val service = BluetoothGattService(wantedService.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)

                wantedService.characteristics?.forEach { wantedCharacteristic ->
                    var descriptor: BluetoothGattDescriptor? = null
                    // Each flag is added at most once, so += gives the same result as a bitwise
                    // or.
                    var properties = 0
                    var permissions = 0

                    // Notify is only considered inside the read branch. Props "rn" give
                    // READ|NOTIFY with read permission plus a readable, writable CCC descriptor
                    // that clients use to subscribe. Props "n" alone add neither the notify
                    // property nor the descriptor. Props "w" give a write-only characteristic.
                    if (wantedCharacteristic.props.contains('r')) {
                        properties += BluetoothGattCharacteristic.PROPERTY_READ
                        permissions += BluetoothGattCharacteristic.PERMISSION_READ

                        if (wantedCharacteristic.props.contains('n')) {
                            properties += BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            descriptor = BluetoothGattDescriptor(
                                CCC_DESCRIPTOR_UUID,
                                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                            )
                        }
                    }

                    if (wantedCharacteristic.props.contains('w')) {
                        properties += BluetoothGattCharacteristic.PROPERTY_WRITE
                        permissions += BluetoothGattCharacteristic.PERMISSION_WRITE
                    }

                    val characteristic =
                        BluetoothGattCharacteristic(wantedCharacteristic.uuid, properties, permissions)
                    descriptor?.let { characteristic.addDescriptor(it) }

                    service.addCharacteristic(characteristic)
                }

                log("  +service: $wantedService")
                gattServer?.addService(service)
            }

        } catch (ex: Exception) {
            err("  x: ${ex.message}")
            // Closing the server and unregistering the receiver leaves isStarted false, so a later
            // start can run the whole sequence again.
            gattServer?.close()
            context.unregisterReceiver(bluetoothReceiver)
            return false
        }

        // isStarted is set only here, after the services were added, and stop relies on it before
        // unregistering the receiver.
        isStarted = true
        log("  -> success")
        return true
    }

    /**
     * Does nothing when not started. If closing the server throws, the error is logged and the
     * teardown goes on: advertising stops, the receiver is removed and all subscriptions are
     * dropped.
     */
    fun stop() {
        log("stop")
        if (isStarted) {
            try {
                gattServer?.close()
            } catch (ex: Exception) {
                err("  x: ${ex.message}")
            }
            stopAdvertising()
            context.unregisterReceiver(bluetoothReceiver)
            registeredDevices.clear()
            isStarted = false
        }
    }

    /**
     * This does not check isStarted, so it can advertise without a running server. A true result
     * means only that the platform accepted the start call; the real outcome arrives later through
     * advertiseCallback.
     */
    fun startAdvertising(timeout: Duration): Boolean {
        log("start advertising")
        if (!hasAdvertisePermission) {
            err("  x: no advertising permission")
            return false
        }
        // The advertiser is cached until stopAdvertising clears it. It stays null when the adapter
        // is null or has no LE advertiser, and then this returns false.
        if (advertiser == null) {
            advertiser = adapter?.bluetoothLeAdvertiser
        }
        if (advertiser == null) {
            err("  X: can\'t get advertiser")
            return false
        }

        log("stop previous advertiser")
        // Any previous advertising on the same callback is stopped first, so repeated calls
        // restart with the current settings and manufacturerData.
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (ex: Exception) {
            err("  X: ${ex.message}")
        }

        // The timeout is cut to whole milliseconds, so 1.5 seconds becomes 1500. When the builder
        // throws, the error is logged and false is returned without starting.
        val settings = try { // a timeout over the platform's maximum (180 s) is refused
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(timeout.inWholeMilliseconds.toInt())
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build()
        } catch (ex: Exception) {
            err("  X: ${ex.message}")
            return false
        }

        val data = AdvertiseData.Builder()
            .setIncludeTxPowerLevel(false)

        manufacturerData?.forEach { kv: Map.Entry<Int, ByteArray> ->
            log("  +${kv.key.toHex("%04X")} -> ${kv.value.toHex()}")
            data.addManufacturerData(kv.key, kv.value)
        }

        val advertiseData = data.build()
        // This starts as true only when an advertiser exists, and an exception from
        // startAdvertising turns it to false.
        var started = advertiser != null
        try {
            advertiser?.startAdvertising(settings, advertiseData, advertiseCallback)
        } catch (ex: Exception) {
            err("  X: ${ex.message}")
            started = false
        }
        isAdvertisingStarted = started

        if (started) log("  -> success") else warn("  -> failure")
        return started
    }

    /**
     * Both isAdvertisingStarted and advertiser are cleared whatever happens, even when stopping
     * throws or there was no advertiser.
     */
    private fun stopAdvertising() {
        log("stop advertising")
        try {
            if (advertiser != null) {
                advertiser?.stopAdvertising(advertiseCallback)
            } else {
                warn("  x: failed")
            }
        } catch (ex: Exception) {
            err("  X: ${ex.message}")
        }
        isAdvertisingStarted = false
        advertiser = null
    }

    /**
     * Only logs the off and on transitions; it neither stops nor restarts the server. An intent
     * without EXTRA_STATE counts as STATE_OFF, and the turning-on and turning-off states are
     * ignored.
     */
    private val bluetoothReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        log("bluetooth state: off")
                    }

                    BluetoothAdapter.STATE_ON -> {
                        log("bluetooth state: on")
                    }
                }
            }
        }

    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * The same object goes to both startAdvertising and stopAdvertising, because the platform
     * picks the advertising to stop by its callback.
     */
    private val advertiseCallback =
        object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                log("LE Advertise Started")
                isAdvertisingStarted = true
            }

            override fun onStartFailure(errorCode: Int) {
                log("LE Advertise Failed: $errorCode")
                isAdvertisingStarted = false
            }
        }

    private var gattServer: BluetoothGattServer? = null
    /**
     * Devices that wrote the enable value to any CCC descriptor. A single set covers all
     * characteristics. A device leaves it on a disable write or a disconnect, and stop clears it.
     */
    private val registeredDevices = mutableSetOf<BluetoothDevice>()

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        // The status argument is ignored. A connection stops advertising, and a disconnect does
        // not restart it, so the caller must call startAdvertising again to be found.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    log("connected: ${device.address}")
                    // advertiser is null after stopAdvertising, so this stops only advertising
                    // that was set up since the last stop.
                    if (advertiser != null) {
                        stopAdvertising()
                    }
                    connStateCallback?.let { it(device, ConnectionState.Connected) }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    log("disconnected: ${device.address}")
                    registeredDevices.remove(device)
                    connStateCallback?.let { it(device, ConnectionState.Disconnected) }
                }
                else -> log("unknown state: $newState")
            }
        }

        override fun onNotificationSent(device: BluetoothDevice?, status: Int) {
            super.onNotificationSent(device, status)
            log("notification sent: ${device?.address}")
        }

        // Each failed check throws into the catch, which sends GATT_FAILURE with no value; an
        // exception from the handler or from copyOfRange does the same. onReadValue is called
        // again for every part of a long read. For example, with a 30-byte value and offset 22,
        // bytes 22 to 29 (8 bytes) are sent, offset 30 sends an empty array, and offset 31 fails.
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            val srvUuid = characteristic.service.uuid
            val chrUuid = characteristic.uuid
            log("characteristic read request: srv=$srvUuid chr=$chrUuid")

            try {
                val wantedSrv = wantedServices?.find { it.uuid == srvUuid }
                val wantedChr = wantedSrv?.characteristics?.find { it.uuid == chrUuid }

                if (wantedSrv == null) throw Exception("service not found")
                if (wantedChr == null) throw Exception("characteristic not found")
                if (!wantedChr.props.contains('r')) throw Exception("characteristic does not have the \"read\" property")
                if (wantedChr.onReadValue == null) throw Exception("characteristic does not have \"readValue\" callback")

                // The value from the requested offset on, so a long value is read in parts.
                val value = wantedChr.onReadValue?.invoke(device)!!.let { it.copyOfRange(offset, it.size) }
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                log("  -> success [${value.count()}]")

            } catch (ex: Exception) {
                err("  X: ${ex.message}")
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
            }
        }

        // preparedWrite and offset are ignored, and each value goes to the handler whole. A
        // response is sent whether or not responseNeeded is set.
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            val srvUuid = characteristic?.service?.uuid
            val chrUuid = characteristic?.uuid
            log("characteristic write request: srv=$srvUuid chr=$chrUuid data=${value?.count()}")

            try {
                val wantedSrv = wantedServices?.find { it.uuid == srvUuid }
                val wantedChr = wantedSrv?.characteristics?.find { it.uuid == chrUuid }

                if (wantedSrv == null) throw Exception("service not found")
                if (wantedChr == null) throw Exception("characteristic not found")
                if (!wantedChr.props.contains('w')) throw Exception("characteristic does not have the \"write\" property")
                if (wantedChr.onWriteValue == null) throw Exception("characteristic does not have \"writeValue\" callback")

                // With a null device or value the handler is skipped and success is reported.
                // Otherwise the handler's Boolean decides, so false gives GATT_FAILURE.
                val status: Int = if (device == null || value == null)
                    BluetoothGatt.GATT_SUCCESS
                else {
                    val success = wantedChr.onWriteValue!!.invoke(device, value)
                    if (success) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE
                }

                gattServer?.sendResponse(device, requestId, status, 0, null)
                log("  -> success")

            } catch (ex: Exception) {
                err("  X: ${ex.message}")
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
            }
        }

        // Reports the subscription state of this device only, from registeredDevices, and ignores
        // the offset. Any descriptor other than CCC is answered with failure.
        override fun onDescriptorReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor
        ) {
            log("descriptor read request: ${descriptor.uuid}")
            if (descriptor.uuid == CCC_DESCRIPTOR_UUID) {
                val response = if (registeredDevices.contains(device))
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE

                log("  -> success [${response.toHex()}]")
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, response)
            } else {
                warn("  x: unknown descriptor")
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
            }
        }

        // Any value other than the notification enable or disable value changes nothing, yet is
        // still answered with success. Writes to any other descriptor fail. A response is sent
        // only when the client asked for one.
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            log("descriptor write request: ${descriptor.uuid} = ${value.toHex()}")
            if (descriptor.uuid == CCC_DESCRIPTOR_UUID) {
                if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    log("  -> subscribe device to notifications: ${device.address}")
                    registeredDevices.add(device)

                } else if (value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    log("  -> unsubscribe device from notifications: ${device.address}")
                    registeredDevices.remove(device)
                } else {
                    warn("  x: unknown value [${value.toHex()}]")
                }

                if (responseNeeded) {
                    log("  -> response success")
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                }
            } else {
                warn("  x: unknown descriptor")
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                }
            }
        }
    }

    /**
     * Looks the characteristic up on the live gattServer, not in wantedServices, so it fails
     * before start or for a characteristic that was never added. It sends to the given device
     * whether or not that device is in registeredDevices. On older APIs the value is stored on the
     * shared characteristic object before sending.
     */
    fun notifyCharacteristicChanged(device: BluetoothDevice, srvUuid: UUID, chrUuid: UUID, value: ByteArray): Boolean {
        val sb = StringBuilder("notify characteristic changed:")
        val result = try {
            val service = gattServer?.services?.find { it.uuid == srvUuid } ?:
                    throw BleException("service not found")
            sb.append(" srv=${service.uuid}")
            val characteristic = service.characteristics.find { it.uuid == chrUuid } ?:
                    throw BleException("characteristic not found")
            sb.append(" chr=${characteristic.uuid} sz=${value.size}")
            // the status code on API 33+, a Boolean on older versions
            val success: Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gattServer?.notifyCharacteristicChanged(device, characteristic, false, value) // notify, not indicate
            } else {
                @Suppress("DEPRECATION")
                characteristic.setValue(value)
                @Suppress("DEPRECATION")
                gattServer?.notifyCharacteristicChanged(device, characteristic, false)
            }
            sb.append(" s=$success")
            // True for an Int status equal to GATT_SUCCESS on API 33 and later, or for a Boolean
            // true on older versions; a null result counts as false.
            success == BluetoothGatt.GATT_SUCCESS || success == true
        } catch (ex: Exception) {
            // The error is appended to the same builder, so each call writes one log entry.
            sb.append("\nX: ${ex.message}")
            false
        }
        log(sb.toString())
        return result
    }
}
