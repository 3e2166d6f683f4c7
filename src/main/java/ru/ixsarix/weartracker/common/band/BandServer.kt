/*
 * Runs a BLE GATT server for a wearable band and moves it through the states None, Sleep, Work,
 * Setup and Error. start reads the band mode and period from config and starts a one-second timer.
 * It then either sleeps (mode 0) or starts BLE in Work; after that the timer switches Sleep to
 * Work by state age and ends Work or Setup on timeout. Each write to the command characteristic is
 * parsed against that device's BandConnection by processCommand. Any reply is packed, kept for
 * reads of the response characteristic and also sent as a notification. Every state change goes
 * through setState, which stamps the time and informs registered callbacks.
 */
package ru.ixsarix.weartracker.common.band

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.Sensor
import android.os.Handler

import java.security.SecureRandom
import java.util.Timer

import kotlin.concurrent.timer
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import ru.ixsarix.ble.Ble
import ru.ixsarix.ble.BleServer
import ru.ixsarix.lib.toBytes
import ru.ixsarix.lib.toHex
import ru.ixsarix.lib.toSha256
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.sensor.SENSOR_TYPE_BATTERY

@OptIn(ExperimentalUnsignedTypes::class)
class BandServer(private val context: Context) : Band("Server") {

    enum class State {None,Sleep,Work,Setup,Error}

    /**
     * Main-looper handler, used to apply config changes from a BCM command on the main thread.
     */
    private val handler = Handler(context.mainLooper)
    private val config = TrackerApp.config
    private val deviceIdSize = 8
    private var _deviceId = byteArrayOf()
    /**
     * Times are in seconds, since timerTask and startBle read them with .seconds; mode 0 keeps BLE
     * off.
     */
    private var bcm = BlockBCM(mode = 0, sleepTime = 60, setupTimeout = 10, workTimeout = 180)
    private var state: State = State.None
    /**
     * Base for stateAge, which timerTask compares with the bcm timeouts.
     */
    private var stateTime = System.currentTimeMillis()
    private var timer: Timer? = null
    private val stateCallbacks = ArrayList<(state: State) -> Unit>()
    /**
     * Keyed by device address; each entry holds that peer's expected block number, handshake flag
     * and last response.
     */
    private val connections = mutableMapOf<String, BandConnection>()
    private var bleServer: BleServer? = null
    /**
     * Zero means BLE is not running, and bleDuration then reports zero.
     */
    var bleStarted = 0L

    private val services =
        listOf(
            Ble.Service(
                SERVICE_UUID,
                WEAR_DEVICE_NAME,
                listOf(
                    Ble.Characteristic(CHARACTERISTIC_COMMAND_UUID, "Command", "w") { device, pdu ->
                        var conn = connections[device.address]
                        // A write from an address with no entry gets a fresh connection, so it
                        // starts unhandshaked.
                        if (conn == null) {
                            conn = BandConnection()
                            connections[device.address] = conn
                        }
                        val response = processCommand(pdu, conn)
                        if (response != null) {
                            // The packed reply is kept on the connection so a later read of the
                            // Response characteristic returns it, and it is also pushed as a
                            // notification.
                            val responseData = conn.packBlock(response)
                            conn.response = responseData
                            bleServer?.notifyCharacteristicChanged(
                                device,
                                SERVICE_UUID,
                                CHARACTERISTIC_RESPONSE_UUID,
                                responseData
                            )
                        }
                        // True only when a reply block was produced.
                        response != null
                    },
                    Ble.Characteristic(CHARACTERISTIC_RESPONSE_UUID, "Response", "rn", { device ->
                        connections[device.address]?.response ?: byteArrayOf()
                    }),
                    Ble.Characteristic(CHARACTERISTIC_DEVICE_ID_UUID, "Device", "r", { deviceId })
                )
            )
        )

    /**
     * On Connected, a fresh connection replaces any earlier one for the address, so a reconnect
     * resets block numbering and handshake. On Disconnected, Setup restarts advertising if it
     * stopped, so another peer can still pair. In Work or Sleep, BLE is stopped and the state
     * becomes Sleep.
     */
    private fun connStateCallback(device: BluetoothDevice?, connState: BleServer.ConnectionState) {
        log("connection state: ${device?.address} s=$connState")
        when (connState) {
            BleServer.ConnectionState.Connected -> {
                device?.address?.let {
                    log("register connection")
                    connections[it] = BandConnection()
                }
            }
            BleServer.ConnectionState.Disconnected -> {
                device?.address?.let {
                    log("remove connection")
                    connections.remove(it)
                }
                if (state == State.Setup) {
                    if (bleServer?.isAdvertisingStarted == false) {
                        bleServer?.startAdvertising(bcm.setupTimeout.seconds)
                    }
                }
                // after a goodbye the state is already Sleep, with BLE still running
                if (state == State.Work || state == State.Sleep) {
                    stopBle()
                }
            }
        }
    }

    /**
     * If the server is already started, it only moves to targetState and returns true. Otherwise
     * it builds the server once, with device type and id in the manufacturer data. Success needs
     * both start and advertising; any failure sets Error.
     */
    private fun startBle(
        targetState: State = State.Work
    ): Boolean {
        log("startBle($targetState)")

        // already running counts as success
        var r = true
        var adv = false

        if (!isActive) {

            if (bleServer == null) {
                log("create ble server")
                val server = BleServer(context)
                bleServer = server
                server.wantedServices = services
                server.deviceName = WEAR_DEVICE_NAME
                server.manufacturerData = mapOf(
                    MANUFACTURER_KEY_DEVICE_TYPE to byteArrayOf(Type.WearBand.value.toByte()),
                    MANUFACTURER_KEY_DEVICE_ID to deviceId
                )
            }

            r = false
            bleServer?.let {
                // Setup advertises for setupTimeout, for example 10 s, and every other state for
                // workTimeout, for example 180 s.
                val timeout = if (targetState == State.Setup) bcm.setupTimeout else bcm.workTimeout
                r = it.start(::connStateCallback)
                if (r) adv = it.startAdvertising(timeout.seconds)
                log("  start:$r advertising:$adv ${if (adv) "timeout:$timeout" else ""}")
                r = r && adv
            }
        }

        if (r) {
            bleStarted = System.currentTimeMillis()
            setState(targetState)
        } else {
            setState(State.Error)
        }

        return r
    }

    /**
     * Clearing connections makes the next session begin with new BandConnection objects.
     */
    private fun stopBle(
        targetState: State = State.Sleep
    ) {
        log("stop BLE [${bleDuration}]")
        bleServer?.stop()
        connections.clear()
        bleStarted = 0
        setState(targetState)
    }

    fun getState(): State = state

    /**
     * Setting the same state again does nothing, so stateTime is not reset and timer timeouts keep
     * counting from the original transition.
     */
    private fun setState(s: State) {
        if (s != state) {
            log("state: $state -> $s")
            state = s
            stateTime = System.currentTimeMillis()
            broadcastStateCallback()
        }
    }

    // Device id is taken from the hex digits of the configured id (after the first 5 chars), padded with random bytes
    private val deviceId: ByteArray
        get() {
            // Computed once and cached. If the configured id has 5 or fewer chars, it stays empty
            // and start refuses to run. If the hex digits yield 3 bytes, 5 random bytes are
            // appended to reach 8, and that random tail is fixed for this instance.
            if (_deviceId.isEmpty() && config.deviceId.length > 5) {
                _deviceId = config.deviceId.substring(5).filter {
                        ((it in '0'..'9') || (it in 'a'..'f') || (it in 'A'..'F'))
                    }.toBytes(deviceIdSize)
                if (_deviceId.size < deviceIdSize) {
                    _deviceId += Random.nextBytes(deviceIdSize - _deviceId.size)
                }
            }
            return _deviceId
        }

    val isActive: Boolean
        get() = bleServer?.isStarted ?: false

    private val stateAge: Duration
        get() = (System.currentTimeMillis() - stateTime).milliseconds

    val bleDuration: Duration
        get() = if (bleStarted == 0L) {
            Duration.ZERO
        } else {
            (System.currentTimeMillis() - bleStarted).milliseconds
        }

    /**
     * Each callback runs in its own try/catch, so one throwing listener does not stop the others.
     */
    private fun broadcastStateCallback() {
        stateCallbacks.forEach {
            try {
                it.invoke(this.state)
            } catch (x: Exception) {
                err("[broadcast state] x: ${x.message}")
            }
        }
    }

    /**
     * The new callback gets the current state at once. A duplicate is ignored; lambdas are
     * compared by equality, so unRegisterStateCallback needs the same instance.
     */
    fun registerStateCallback(callback: (state: State) -> Unit) {
        if (!stateCallbacks.contains(callback)) {
            stateCallbacks.add(callback)
            callback.invoke(state)
        }
    }

    fun unRegisterStateCallback(callback: (state: State) -> Unit) {
        stateCallbacks.remove(callback)
    }

    /**
     * Returns false when already active or when no device id can be built. The bcm settings are
     * rebuilt from config, with fixed 10 s setup and 180 s work timeouts.
     */
    fun start(): Boolean {
        log("start")
        if (isActive) {
            log("  x: already started")
            return false
        }
        if (deviceId.isEmpty()) {
            log("  x: device id is empty")
            return false
        }
        log("device id: ${deviceId.toHex("-")}")

        bcm = BlockBCM(
            mode = config.bandMode,
            sleepTime = config.bandPeriod,
            setupTimeout = 10,
            workTimeout = 180
        )
        log("bcm: $bcm")

        // Cancelling the previous timer keeps a second start from running two tick loops.
        timer?.cancel()
        // Non-daemon timer, first tick immediately, then every 1000 ms on the timer thread.
        timer = timer(
            "band_server_timer",
            false,
            0,
            1000L
        ) {
            timerTask()
        }

        // With mode 0 this returns true in Sleep; timerTask never wakes it, because its Sleep
        // branch checks mode.
        if (bcm.mode == 0) {
            log("  x: band mode is not enabled")
            setState(State.Sleep)
            return true
        }

        return startBle(targetState = State.Work)
    }

    /**
     * stopBle passes through Sleep before None, so callbacks see both. Dropping bleServer makes
     * the next start build a new server.
     */
    fun stop() {
        log("stop")
        timer?.cancel()
        timer = null
        stopBle()
        bleServer = null
        setState(State.None)
    }

    /**
     * Restarts BLE in Setup so advertising uses the shorter setup timeout.
     */
    fun setup(): Boolean {
        log("setup")
        if (isActive) {
            stopBle()
        }
        return startBle(State.Setup)
    }

    /**
     * Leaves the band in Sleep; if mode is non-zero, the timer brings it back to Work after
     * sleepTime.
     */
    fun cancel() {
        log("cancel")
        if (isActive) stopBle()
    }

    /**
     * With sleepTime 60, a Sleep lasting 61 s starts BLE in Work; 181 s in Work then stops it back
     * to Sleep.
     */
    private fun timerTask() {
        when (state) {
            State.Work -> { if (stateAge > bcm.workTimeout.seconds) stopBle() }
            State.Setup -> { if (stateAge > bcm.setupTimeout.seconds) stopBle() }
            State.Sleep -> { if (bcm.mode != 0 && stateAge > bcm.sleepTime.seconds) startBle() }
            else -> {}
        }
    }


    /**
     * Returns null on parse failure, wrong block number or any handler exception, so nothing is
     * stored or notified.
     */
    private fun processCommand(data: ByteArray, connection: BandConnection): Block? {
        log("process command: sz=${data.size}")
        val block = try {
            connection.parseBlock(data)
        } catch (ex: Exception) {
            err("X: ${ex.message}")
            return null
        }
        log("  cmd: $block")
        val command = block.command
        val blockNo = block.no

        // The block number must equal the one the connection expects.
        if (blockNo != connection.blockNo) {
            err("  X: bad block no [blockNo=$blockNo, awaitingNo=${connection.blockNo}]")
            return null
        }

        // Commands that need a handshake get E0 until the A0/A2 exchange has succeeded on this
        // connection.
        if (command.needHandshake() && !connection.isHandshaked) {
            err("  x: handshake need for command [$command]")
            return BlockE0(blockNo)
        }

        val outBlock = try {
            when (command) {

                Command.BYE -> {
                    BlockOK(blockNo)
                }
                // Moves to Sleep while BLE keeps running; the peer's following disconnect then
                // stops BLE.
                Command.BYE_BYE -> {
                    setState(State.Sleep)
                    BlockOK(blockNo)
                }

                Command.BDM -> {
                    // Sensors are found by type; a missing one contributes 0.
                    val battery = TrackerApp.sensors.find{ it.type == SENSOR_TYPE_BATTERY }
                    val temperature = TrackerApp.sensors.find{ it.type == Sensor.TYPE_AMBIENT_TEMPERATURE }
                    val onBody = TrackerApp.sensors.find{ it.type == Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT }
                    // Flips the low bit of the on-body value: 1 gives 0, while 0 or a missing
                    // sensor gives 1.
                    val offBody = (onBody?.intValue ?: 0).toUInt() xor 1u
                    BlockBDM(
                        time = System.currentTimeMillis(),
                        status = (battery?.intValue ?: 0).toByte(),
                        battery = (temperature?.intValue ?: 0).toByte(),
                        temperature = 0,
                        sensors = offBody
                    )
                }

                Command.BCM -> {
                    // A BlockBCM payload replaces the settings and saves them to config. Any other
                    // block under BCM gets the current settings back.
                    when (block) {
                        is BlockBCM -> {
                            log("set bcm: $block")
                            // Copied so that later changes to the parsed block do not affect the
                            // stored settings.
                            bcm = BlockBCM(block)
                            handler.post {
                                config.bandMode = bcm.mode
                                config.bandPeriod = bcm.sleepTime
                            }
                            BlockOK(blockNo)
                        }
                        else -> BlockBCM(bcm)
                    }
                }

                Command.BSC -> BlockBSC(
                    type = Type.WearBand, version = 0, status = 0, bdmCount = 1,
                )

                // Задание на подтверждение подлинности
                Command.A0 -> {
                    when (block) {
                        is BlockA0 -> {
                            // The band answers with its own random challenge plus the SHA-256 of
                            // the peer's challenge. It keeps the digest of its own challenge to
                            // check A2.
                            val localChallenge = SecureRandom().asKotlinRandom().nextBytes(connection.challengeSize)
                            connection.localDigest = localChallenge.toSha256()
                            val remoteDigest = block.challenge.toSha256()
                            BlockA1(
                                blockNo,
                                localChallenge,
                                remoteDigest
                            )
                        }

                        else -> BlockE0(blockNo)
                    }
                }

                // Результат подтверждения подлинности
                Command.A2 -> {
                    when (block) {
                        is BlockA2 -> {
                            // The flag takes the result of the comparison, so a failed A2 also
                            // clears an earlier success.
                            val handshaked = block.digest.contentEquals(connection.localDigest)
                            log("remote digest: ${if (handshaked) "ok" else "failure"}")
                            connection.isHandshaked = handshaked
                            Block(
                                if (handshaked) Command.OK else Command.E0,
                                blockNo
                            )
                        }

                        else -> BlockE0(blockNo)
                    }
                }

                else -> throw BandException("unsupported command and block [cmd=${block.command}, block=${block::class.java.simpleName}]")
            }

        } catch (ex: Exception) {
            // This also catches the BandException thrown for unsupported commands, which therefore
            // get no reply.
            err("X: ${ex.message}")
            return null
        }

        log("  -> $outBlock")
        return outBlock
    }

}
