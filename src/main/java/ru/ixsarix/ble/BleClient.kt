/*
 * Wraps an Android BLE GATT client connection and runs it as a small state machine. connect opens
 * the GATT link and sets Connecting. The gattCallback then takes over: on connection it sets
 * Connected and requests an MTU, the MTU reply starts service discovery, and discovery fills the
 * characteristics map and sets Discovered. readCharacteristic, writeCharacteristic and
 * notifyCharacteristic look characteristics up in that map and park their callbacks in per-UUID
 * maps, which the matching gattCallback overrides invoke. A disconnect maps the status to a Reason
 * and calls close, which clears all maps and reports Disconnected.
 */
package ru.ixsarix.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import ru.ixsarix.lib.toHex
import java.util.UUID

class BleClient (private val context: Context) : Ble("Client", context)
{
    /**
     * Only Discovered counts as ready; Error is reached from connect failures, while a link loss
     * goes back to Disconnected through close.
     */
    enum class State { Disconnected, Connecting, Connected, Discovered, Error }
    enum class Reason { None, Error, BleDisabled, PermissionsNotGranted, Busy, Timeout }

    var state : State = State.Disconnected
        /**
         * The callback fires only on a real change and receives the current reason and device, so
         * callers set reason before assigning state.
         */
        private set (s) { if (s != field) { log("state: $field -> $s"); field = s; stateCallback?.invoke(connectedDevice, s, reason) } }
    var reason : Reason = Reason.None
        private set

    /**
     * True only once discovery has filled the characteristics map.
     */
    val isReady get() = (state == State.Discovered)
    /**
     * Connecting already counts as busy; Disconnected and Error do not.
     */
    val isBusy  get() = (state == State.Connecting || state == State.Connected || state == State.Discovered)

    /**
     * Holds one listener at a time; connect replaces it and close drops it.
     */
    private var stateCallback : ((device: BluetoothDevice?, state: State, reason: Reason) -> Unit)? = null
    private var connectedDevice : BluetoothDevice? = null
    private var connectedGatt   : BluetoothGatt? = null

    /**
     * Keyed by characteristic UUID alone, so if two discovered services share a UUID, the one
     * discovered later wins.
     */
    private val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()
    /**
     * Read results and notifications share this map, so a read and a notify on the same UUID
     * replace each other's callback.
     */
    private val readCharacteristicsCallbacks  = mutableMapOf<UUID, ((characteristic: UUID, value: ByteArray) -> Unit)>()
    private val writeCharacteristicsCallbacks = mutableMapOf<UUID, ((characteristic: UUID, status: Int) -> Unit)>()
    /**
     * Only the CCC descriptor UUID is ever stored here, so a second notifyCharacteristic call
     * replaces the first call's write callback.
     */
    private val writeDescriptorCallbacks      = mutableMapOf<UUID, ((descriptor: UUID, status: Int) -> Unit)>()

    // client public functions
    // -------------------------------------------------------------------------------------------------------------------------------

    fun connect
            (address: String, autoConnect: Boolean = false, callback: ((device: BluetoothDevice?, state: State, reason: Reason) -> Unit)? = null): Boolean
    {
        // An invalid address or a null adapter throws inside the try; that path sets reason to
        // Error but leaves state unchanged.
        var res = false
        try {
            log("connect to $address")
            res = connect(adapter!!.getRemoteDevice(address), autoConnect, callback)
        }
        catch (e : Exception) { err("connect to $address X: ${e.message}"); reason = Reason.Error }
        return res
    }

    fun connect ( device: BluetoothDevice, autoConnect: Boolean = false, callback: ((device: BluetoothDevice?, state: State, reason: Reason) -> Unit)? = null): Boolean
    {
        log("connect to device ${device.address} auto=$autoConnect")

        // This Error state is reported to any listener left from earlier, because the new callback
        // is stored only after this check and the busy check.
        if (!isEnabled) { err("  x: bluetooth is currently disabled"); reason = Reason.BleDisabled; state =  State.Error; return false }
        // Busy changes neither state nor the stored callback, so the running connection keeps
        // reporting to its own listener.
        if (connectedGatt != null) { warn("  x: busy"); reason = Reason.Busy; return false }

        stateCallback = callback
        var res = false
        if (hasBluetoothPermission && hasConnectPermission) {
            try {
                // A true result here means only that the attempt has started; progress arrives
                // later through gattCallback.
                connectedGatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
                reason = Reason.None
                state = State.Connecting
                res = true
            }
            catch (e : Exception) { err("  X: ${e.message}"); reason = Reason.Error; state =  State.Error }
        }
        else { err("  x: no connect permission"); reason = Reason.PermissionsNotGranted; state =  State.Error }

        return res
    }

    @SuppressLint("MissingPermission")
    fun close ()
    {
        log("close")
        // State is set before stateCallback and connectedDevice are cleared, so the listener still
        // gets the Disconnected event along with the device.
        state = State.Disconnected
        characteristics.clear()
        readCharacteristicsCallbacks.clear()
        writeCharacteristicsCallbacks.clear()
        writeDescriptorCallbacks.clear()
        try { connectedGatt?.close () }
        catch (e : Exception) { err("  x: ${e.message}") }
        // A null gatt lets connect accept a new connection again.
        connectedGatt   = null
        connectedDevice = null
        stateCallback   = null
    }

    fun readCharacteristic(uuid : UUID, callback: ((uuid: UUID, value: ByteArray) -> Unit)): Boolean
    {
        var res = false
        val sb = StringBuilder("read characteristic: $uuid")

        try {
            // Fails until onServicesDiscovered has stored the characteristic, so reads need
            // isReady first.
            val char = characteristics[uuid] ?: throw BleException("characteristic not found")
            if (connectedGatt == null) throw BleException("no gatt connected")
            // The callback is registered before the request and stays registered even if the
            // request is refused.
            readCharacteristicsCallbacks[uuid] = callback
            @Suppress("DEPRECATION")
            res = connectedGatt?.readCharacteristic(char) ?: false
            sb.append(" res=$res")
        }
        catch (e : Exception) { sb.append(" x:${e.message}") }

        if (res) log(sb.toString()) else err(sb.toString())
        return res
    }

    fun notifyCharacteristic
    (
        uuid : UUID,
        writeDescriptorCallback: (uuid: UUID, status: Int) -> Unit,
        readCallback: (uuid: UUID, value: ByteArray) -> Unit
    )
    :       Boolean
    {
        log("notify characteristic: $uuid")

        // Same lookup rules as readCharacteristic: discovery must have run and a gatt must exist.
        val ch = characteristics[uuid]
        if (ch == null) { err("  x: characteristic not found"); return false }

        if (connectedGatt == null) { err("  x: no gatt connected"); return false }

        // Notifications are delivered through the read callback map, so this replaces any pending
        // read callback for the same UUID.
        readCharacteristicsCallbacks[uuid] = readCallback
        // The local enable result is only logged; success is decided by the descriptor write
        // below.
        log("  enable notification -> ${connectedGatt?.setCharacteristicNotification(ch,true)}")

        val desc = ch.getDescriptor(CCC_DESCRIPTOR_UUID)
        if (desc == null) { err("  x: can't get CCC descriptor"); return false }

        // Both branches give an Int: when isApi33 is true the platform status code is used,
        // otherwise the boolean result becomes 0 or -1.
        @Suppress("DEPRECATION")
        val res =
            if (isApi33) connectedGatt?.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            else { desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; if (connectedGatt?.writeDescriptor(desc) == true) 0 else -1}

        // The write callback is registered only when the request is accepted.
        if (res == 0) writeDescriptorCallbacks[CCC_DESCRIPTOR_UUID] = writeDescriptorCallback
        log("  write CCC descriptor -> $res")

        // A null result, when no gatt is present, counts as failure.
        return (res?.let { it == 0 } ?: false)
    }

    /**
     * Returns 0 on success. It returns -1 for a missing characteristic, no gatt, an exception, or
     * a refused legacy write; when isApi33 is true it passes on the platform status code.
     */
    fun writeCharacteristic(uuid : UUID, value : ByteArray, callback: ((uuid: UUID, status: Int) -> Unit)? = null) : Int
    {
        val UNDEFINED = -1

        var res = UNDEFINED
        val sb = StringBuilder("write characteristic: $uuid sz=${value.size}")

        try {
            val char = characteristics[uuid] ?: throw BleException("characteristic not found")
            if (connectedGatt == null) throw BleException("no gatt connected")
            // Stored before the write and keyed by UUID; it is never removed except by close.
            callback?.let { writeCharacteristicsCallbacks[char.uuid] = it}

            if (isApi33) {
                val s = connectedGatt?.writeCharacteristic(char, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                sb.append(" s=$s")
                if (s != null) res = s
            }
            else {
                @Suppress("DEPRECATION")
                val set = char.setValue(value)
                sb.append(" set=$set")
                @Suppress("DEPRECATION")
                val write = connectedGatt?.writeCharacteristic(char) == true
                sb.append(" write=$write")
                // Example: set=true and write=false leaves res at -1 and the message is logged as
                // an error.
                if (set && write) res = 0
            }
        }
        catch (e : Exception) { sb.append ("\n$e") }

        if (res == 0) log(sb.toString()) else err(sb.toString())
        return res
    }

    // client receiver
    // -------------------------------------------------------------------------------------------------------------------------------
    private val gattCallback = @SuppressLint("MissingPermission") object : BluetoothGattCallback()
    {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int)
        {
            log("gatt connection state: $newState ${getConnectionStateName(newState)} s=$status")

            when (newState)
            {
                // Service discovery is not started here; onMtuChanged starts it once the MTU
                // request has been answered.
                BluetoothProfile.STATE_CONNECTED -> {
                    connectedDevice = gatt?.device
                    state = State.Connected
                    val b = gatt?.requestMtu(517)
                    log("request MTU(517): $b")
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Codes 133 and 143 count as Timeout, GATT_FAILURE as Error, and everything else,
                    // including 0, as None. It is set before close() so the Disconnected callback
                    // carries it.
                    reason = when (status) {
                        133  -> Reason.Timeout
                        143  -> Reason.Timeout
                        BluetoothGatt.GATT_FAILURE -> Reason.Error
                        else -> Reason.None
                    }
                    close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int)
        {
            super.onServicesDiscovered(gatt, status)

            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    log("services discovered successful")
                    gatt?.services?.forEach {
                        log("service: ${it.uuid}")
                        // When wantedServices is set, any service not listed in it is skipped;
                        // return@forEach moves on to the next service.
                        if (wantedServices != null) if (wantedServices?.find { w -> w.uuid == it.uuid } == null ) return@forEach
                        it.characteristics.forEach {
                            val uuid = it.uuid
                            val prop = Ble.Characteristic.propsToString(it.properties)
                            log("characteristic: $uuid prop=$prop")
                            characteristics[uuid] = it
                        }
                    }
                    // A failed discovery never reaches this line, so state stays Connected.
                    state = State.Discovered
                }
                else -> log("onServicesDiscovered received: $status" )
            }
        }

        @Deprecated("Deprecated with API33", ReplaceWith("See below"))
        override fun onCharacteristicRead
            (gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)
        {
            val uuid = characteristic.uuid
            @Suppress("DEPRECATION")
            val value = characteristic.value
            // The callback is invoked only on success, so a missing cached value does not reach
            // it.
            val size = value?.size // no value cached when a read fails
            log("on characteristic read: $uuid s=$status sz=$size")
            // The read callback is kept after use, so later notifications on this UUID reach it
            // too.
            if (status == BluetoothGatt.GATT_SUCCESS) readCharacteristicsCallbacks[uuid] ?.let { it(uuid, value)}
        }

        override fun onCharacteristicRead
            (gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int)
        {
            val uuid = characteristic.uuid
            val size = value.size
            log("on characteristic read: $uuid s=$status sz=$size")
            // Same forwarding as the deprecated overload, but the value comes straight from the
            // platform.
            if (status == BluetoothGatt.GATT_SUCCESS) readCharacteristicsCallbacks[uuid] ?.let { it(uuid, value)}
        }

        @Deprecated("Deprecated with API33", ReplaceWith("See below"))
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic)   //  Callback triggered as a result of a remote characteristic notification.
        {
            val uuid = characteristic.uuid
            @Suppress("DEPRECATION")
            val value = characteristic.value
            log("on characteristic changed: $uuid sz=${value.size} data=${value.toHex()}")
            // There is no status check: every notification for a UUID with a registered callback
            // is forwarded.
            readCharacteristicsCallbacks[uuid] ?.let { it(uuid, value)}
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray)   //  Callback triggered as a result of a remote characteristic notification.
        {
            val uuid = characteristic.uuid
            log("on characteristic changed: $uuid sz=${value.size} data=${value.toHex()}")
            readCharacteristicsCallbacks[uuid] ?.let { it(uuid, value)}
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int)
        {
            val uuid = characteristic.uuid
            log("on characteristic write: $uuid s=$status")
            // Called for every status, failures included, and the callback stays registered.
            writeCharacteristicsCallbacks[uuid] ?.let { it(uuid, status) }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray)
        {
            // Only logs the read; no callback is looked up for descriptor reads.
            val uuid = if (descriptor.uuid == CCC_DESCRIPTOR_UUID) "CCC" else descriptor.uuid.toString()
            log("on descriptor read: $uuid status=$status data=${value.toHex()}")
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int)
        {
            descriptor?.uuid?.let {
                val uuid = if (it == CCC_DESCRIPTOR_UUID) "CCC" else it.toString()
                log("on descriptor write: $uuid status=$status")
                // This is how notifyCharacteristic's caller learns whether the CCC write
                // succeeded.
                writeDescriptorCallbacks[it] ?.let { cb -> cb(it, status) }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int)       //  Callback indicating the MTU for a given device connection has changed.
        {
            log("on mtu charged: $mtu s=$status")
           // Discovery starts only while the service list is still empty, so later MTU changes do
           // not repeat it.
           if (gatt?.services?.isEmpty() == true) gatt.discoverServices().let { log("discover services -> $it") }
        }
    }

    // private
    // -------------------------------------------------------------------------------------------------------------------------------

    private fun getConnectionStateName(state: Int) =
        when (state) {
            BluetoothProfile.STATE_DISCONNECTED    -> "disconnected"
            BluetoothProfile.STATE_CONNECTING      -> "connecting"
            BluetoothProfile.STATE_CONNECTED       -> "connected"
            BluetoothProfile.STATE_DISCONNECTING   -> "disconnecting"
            else -> "[$state]"
        }
}
