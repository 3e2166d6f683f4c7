/*
 * Drives one band over BLE as a queue of request/response blocks. Each public request method
 * clears old results, fills `commandQueue` and calls doConnect. doConnect either sends at once on
 * a ready link or connects, directly by address or by a 10-second filtered scan. After service
 * discovery the response characteristic's notifications are enabled, and that readiness starts
 * nextCommand, which writes the head block. Each notification is posted to the main-looper handler
 * and handled by processResponse, which pops the head, stores data in `connection`, may push A2 or
 * BDM blocks to the front, then schedules nextCommand again. When the queue runs dry nextCommand
 * reports QueueIsOver, and any failure closes the BLE link and reports its State through
 * stateCallback. `bandIsBusy` allows only one outstanding command; `isHandshaked` gates commands
 * that need the handshake.
 */
package ru.ixsarix.weartracker.common.band

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.os.Handler
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.ble.BleClient
import ru.ixsarix.ble.BleScanner
import ru.ixsarix.lib.toBytes
import ru.ixsarix.lib.toHex
import ru.ixsarix.lib.toSha256

@SuppressLint("MissingPermission")
class BandClient (
    context: Context,
    val bandAddress: String = "",
    val bandId: String,
    val bandType: Type = detectType(bandAddress, bandId),
    private val stateCallback: ((BandClient, State, Source)->Unit)? = null
): Band("Client") {

    companion object {
        /**
         * A non-empty address means EspBand. An empty address with an ID means WearBand. Both
         * empty gives Unknown.
         */
        fun detectType(adr: String, id: String): Type {
            if (adr.isEmpty() && id.isNotEmpty())
                return Type.WearBand // as default

            if (adr.isNotEmpty())
                return Type.EspBand

            return Type.Unknown
        }
    }

    enum class Source { None, Touch, Info, Moni, Bdm, Cfg, ByeBye }

    enum class State { None, Disconnected, Busy, NotHandshake, QueueIsOver, Error, Timeout, Ok }
    class BandClientException(val state: State, message: String) : BandException(message)
    data class Result(val command: Command, val response: Command, val dataSize: Int)

    var bandIsBusy = false
        private set

    /**
     * Request methods check only this BLE-level flag, not bandIsBusy.
     */
    val bleIsBusy get() = bleClient.isBusy || bleScanner.isStarted
    val isBusy get() = bandIsBusy || bleIsBusy
    /**
     * Sending requires both a ready GATT client and enabled response notifications; connect resets
     * the latter.
     */
    private val isReady get() = bleClient.isReady && isResponseReady

    private var isResponseReady = false

    private var logCallback: ((String)->Unit)? = null
    private var isHandshaked = false

    private fun log2(msg: String) { super.log(msg); logCallback?.invoke(msg) }
    private fun err2(msg: String) { super.err(msg); logCallback?.invoke(msg) }

    private val bleClient = BleClient(context)
    private val bleScanner = BleScanner(context)
    /**
     * Per-session state shared with callers: processResponse fills bsc, bcm and bdms here, and it
     * packs, parses and numbers blocks.
     */
    val connection = BandConnection()

    private var queueSource = Source.None
    /**
     * The head is the block in flight; it is removed only when its response (or ID read) arrives.
     */
    private val commandQueue = ArrayDeque<Block>(10)
    /**
     * Keyed by the sent command, so repeated commands such as several BDMs leave only the last
     * outcome.
     */
    val results: MutableMap<Command, Result> = mutableMapOf()
    /**
     * BLE callbacks post their follow-up work here so that queue handling runs on the main thread.
     */
    private val handler = Handler(context.mainLooper)
    private var state = State.None

    /**
     * Returns false if BLE is busy or a scan is needed without a band ID. blockNo is reset so
     * response numbering checks start fresh for the new link. A direct connection is used only for
     * non-WearBand types with an address; otherwise the band is found by scanning.
     */
    private fun connect(): Boolean {
        log("connect")

        isResponseReady = false

        if (bleClient.isBusy || bleScanner.isStarted) {
            log("  x: client in use")
            return false
        }

        connection.temperatureOffset = temperatureOffset
        connection.blockNo = 0
        bleClient.wantedServices = services

        val s = if (bandType != Type.WearBand && bandAddress.isNotEmpty()) {
            log("  to $bandAddress")
            bleClient.connect(bandAddress, false, ::connectCallback)
        }
        else {
            log("  scan for type=${bandType} and id=${bandId}]")

            if (bandId.isEmpty()) {
                log("  x: no band id")
                return false
            }

            // filter by band type and band id
            val idb = bandId.toBytes(8)
            val filter1 = ScanFilter.Builder().setManufacturerData(MANUFACTURER_KEY_DEVICE_TYPE, byteArrayOf(
                bandType.value.toByte()
            )).build()

            val filter2 = ScanFilter.Builder().setManufacturerData(MANUFACTURER_KEY_DEVICE_ID, idb).build()
            // The callback receives a null address when the scan stops; if the manufacturer data
            // is also null, the stop is reported as Disconnected.
            bleScanner.start(10.toDuration(DurationUnit.SECONDS), listOf(filter1, filter2)) { adr, md ->
                if (adr == null) {
                    log("stop scan")

                    if (md == null) {
                        stateCallback?.invoke(this, State.Disconnected, queueSource)
                    }
                }
                else {
                    // The ID bytes are hex-formatted with "-" separators and compared as text with
                    // bandId, so bandId must use that format. Non-matching devices are ignored
                    // while the scan continues.
                    val idxs = md?.get(MANUFACTURER_KEY_DEVICE_ID)?.toHex("-")?: ""

                    var mds = "md={";
                    md?.forEach { k, v -> mds += " ${k.toHex("%04X")}=${v.toHex()}" }
                    mds += " }"
                    log("scanned: ${adr.address} $mds")

                    if (idxs == bandId) {
                        // Posted so that stopping the scan and connecting happen outside the scan
                        // callback.
                        handler.post {
                            bleScanner.stop(mapOf(0 to byteArrayOf(0)))
                            bleClient.connect(adr, false, ::connectCallback)
                        }
                    }
                }
            }
        }

        log("  -> $s")
        return s
    }

    /**
     * Discovered leads to notification setup. Disconnected and Error clear bandIsBusy and report
     * to the caller. Error reasons map Timeout to Timeout, Error to Error and any other reason to
     * None.
     */
    private fun connectCallback(bluetoothDevice: BluetoothDevice?, s: BleClient.State, r: BleClient.Reason) {
        this.log("  [connect] s=$s r=$r")

        when (s) {
            BleClient.State.Discovered -> setupResponseNotification()
            BleClient.State.Disconnected -> {
                stateCallback?.invoke(this, State.Disconnected, queueSource)
                bandIsBusy = false
            }
            BleClient.State.Error -> {
                val state = when(r) {
                    BleClient.Reason.Timeout -> State.Timeout
                    BleClient.Reason.Error -> State.Error
                    else -> State.None
                }

                stateCallback?.invoke(this, state, queueSource)
                bandIsBusy = false
            }
            else -> {}
        }
    }

    private fun setupResponseNotification() {
        log("setup response notification")

        // The first callback fires once notifications are enabled: it marks responses ready and
        // starts the queue. The second fires for every notification and hands its bytes to
        // processResponse.
        val s = bleClient.notifyCharacteristic(CHARACTERISTIC_RESPONSE_UUID, { u, s ->
            log("response notification ready")

            isResponseReady = true
            handler.post { nextCommand() } },
            { u, b -> handler.post { processResponse(b) }  }
        )
        log("  -> $s")
    }

    /**
     * Compares the hex-formatted ID with bandId: on a match it continues the queue, otherwise it
     * closes the link.
     */
    private fun readDeviceId() {
        bandIsBusy = true
        val s = bleClient.readCharacteristic(CHARACTERISTIC_DEVICE_ID_UUID, { u, v ->
            val id = v.toHex("-")
            log("  -> $id")

            var accept = false
            if (bandId == id) {
                log("  -> accept")
                accept = true
            }
            else
                log("  x: not accept")

            bandIsBusy = false
            if (accept) handler.post { nextCommand() }
            else close()
        })

        log("read device id: s=$s")
    }

    private fun doConnect(): Boolean {
        // On an already ready link the next queued block is sent at once; otherwise the queue
        // starts after connection and notification setup.
        return if (isReady) nextCommand() else connect()
    }

    /**
     * Drops the link along with any pending commands and collected results.
     */
    fun close() {
        bleClient.close()
        bandIsBusy = false
        results.clear()
        commandQueue.clear()
    }

    /**
     * Queues only BYE, which needs no handshake, so it works on a fresh link.
     */
    fun touch(): Boolean {
        log("touch")

        if (bleIsBusy) {
            log("  x: client in use")
            return false
        }

        results.clear()
        queueSource = Source.Touch
        commandQueue.clear()
        commandQueue += BlockBYE()
        return doConnect()
    }

    fun getInfo(): Boolean {
        log("get info")

        if (bleIsBusy) {
            log("  x: client in use")
            return false
        }

        results.clear()
        queueSource = Source.Info
        commandQueue.clear()
        connection.bsc = null
        connection.bcm = null
        connection.bdms.clear()
        // A0 goes first so the handshake (A0, band's A1, then A2) completes before BSC and BCM,
        // which require it. The BSC reply inserts BDM blocks ahead of BCM.
        commandQueue += connection.makeCommand(Command.A0)
        commandQueue += Block(Command.BSC)
        commandQueue += Block(Command.BCM)
        commandQueue += BlockBYE()
        return doConnect()
    }

    fun getOneBdm(): Boolean {
        log("get one bdm")

        if (bleIsBusy) {
            log("  x: client in use")
            return false
        }

        results.clear()
        queueSource = Source.Bdm
        commandQueue.clear()
        // Clears the previous status and measurements so `connection` reflects only this exchange.
        connection.bsc = null
        connection.bdms.clear()
        commandQueue += connection.makeCommand(Command.A0)
        commandQueue += Block(Command.BDM)
        commandQueue += BlockBYE()
        return doConnect()
    }

    fun getMoni(): Boolean {
        log("get moni")

        if (bleIsBusy) {
            log("  x: client in use")
            return false
        }

        results.clear()
        queueSource = Source.Moni
        commandQueue.clear()
        connection.bsc = null
        connection.bdms.clear()
        commandQueue += connection.makeCommand(Command.A0)
        // The BSC reply queues between 1 and 20 BDM reads ahead of BYE.
        commandQueue += Block(Command.BSC)
        commandQueue += BlockBYE()
        return doConnect()
    }

    fun updateCfg(): Boolean {
        log("update cfg")

        if (bleIsBusy) {
            log("  x: client in use")
            return false
        }

        // Needs a BCM stored by an earlier getInfo; that stored block itself is queued and
        // written, and the band's BCM reply replaces it.
        if (connection.bcm == null) {
            warn("  x: no bcm")
            return false
        }

        results.clear()
        queueSource = Source.Cfg
        commandQueue.clear()
        commandQueue += connection.makeCommand(Command.A0)
        commandQueue += connection.bcm!!
        commandQueue += BlockBYE()
        return doConnect()
    }

    fun byeBye(): Boolean {
        log("bye bye")

        if (bleIsBusy) {
            log("  x: client in use")
            return false
        }

        results.clear()
        queueSource = Source.ByeBye
        commandQueue.clear()
        // BYE_BYE needs no handshake, so no A0 is queued.
        commandQueue += BlockByeBye()
        return doConnect()
    }

    /**
     * Each failed precondition throws a BandClientException carrying its State; the catch logs it,
     * closes the link and reports that State. Returns true once the block has been handed to BLE
     * or a retry has been scheduled. The block stays at the head until its response arrives.
     */
    private fun nextCommand(): Boolean {
        val sb = StringBuilder("command: ")
        var bstate: State
        var result = false

        try {
            if (commandQueue.isEmpty()) {
                bstate = State.QueueIsOver
                throw BandClientException(bstate, "queue empty")
            }

            if (!bleClient.isReady) {
                bstate = State.Disconnected
                throw BandClientException(bstate, "not connected")
            }

            if (bandIsBusy) {
                bstate = State.Busy
                throw BandClientException(bstate, "busy")
            }

            // send commands
            val block = commandQueue.first()
            // A block that needs the handshake before it is done ends the sequence with
            // NotHandshake.
            if (!isHandshaked && block.command.needHandshake()) {
                bstate = State.NotHandshake
                throw BandClientException(bstate, "handshake need for command ${block.command}")
            }

            ++block.tries
            bandIsBusy = true
            // ID is read from its own characteristic instead of being written as a command. The
            // read result is recorded as OK with the byte count, and the queue continues.
            if (block.command == Command.ID) {
                sb.append("read device ID")
                bleClient.readCharacteristic(CHARACTERISTIC_DEVICE_ID_UUID, { u, v ->
                    log2("  -> device id: ${v.toHex("-")}")

                    commandQueue.removeFirst()
                    results[block.command] = Result(block.command, Command.OK, v.size)
                    bandIsBusy = false

                    handler.post { nextCommand() }
                })
            }
            else {
                val v = connection.packBlock(block)
                val n = v.size

                sb.append("$block -> $n bytes")
                // A failed write, reported here asynchronously or by a non-zero return below, is
                // retried after 500 ms. On the fifth attempt the queue is cleared and no retry is
                // scheduled.
                val s = bleClient.writeCharacteristic(CHARACTERISTIC_COMMAND_UUID, v, { u, s1 ->
                    if (s1 != 0) {
                        val msg = StringBuilder("write status: $s1")
                        bandIsBusy = false
                        msg.append(" tries=${block.tries}")

                        if (block.tries >= 5) {
                            msg.append(" x: too much, clear queue")
                            commandQueue.clear()
                        }
                        else {
                            msg.append(" -> try retry")
                            handler.postDelayed({ nextCommand() }, 500)
                        }

                        log(msg.toString())
                    }
                })

                sb.append(" s=$s")

                if (s != 0) {
                    bandIsBusy = false
                    sb.append(" tries=${block.tries}")
                    if (block.tries >= 5) {
                        sb.append(" x: too much, clear queue")
                        commandQueue.clear()
                    }
                    else {
                        sb.append(" -> try retry")
                        handler.postDelayed({ nextCommand() }, 500)
                    }
                }
            }

            result = true
            bstate = State.Ok
        }
        catch(e: BandClientException) {
            bstate = e.state
            sb.append(" x: s=${e.state} msg=${e.message}")
        }
        catch (e: BandException) {
            bstate = State.Error
            sb.append(" x: ${e.message}")
        }

        if (result)
            log2(sb.toString())
        else {
            err2(sb.toString())
            bleClient.close()

            invokeStateCallback(bstate)
        }

        return result
    }

    private fun processResponse(rspData: ByteArray) {
        bandIsBusy = false
        // Every response consumes the head block, since only one command is outstanding at a time.
        val block = commandQueue.removeFirst()
        var ex: Exception? = null
        val sb = StringBuilder("response(${block.command}): ${rspData.size} bytes")
        val hb = StringBuilder()

        try {
            val rb = connection.parseBlock(rspData)
            sb.append(" -> $rb")

            // The response must carry the number one below connection.blockNo. For example, if
            // blockNo is 3, only block 2 is accepted.
            if (rb.no != connection.blockNo - 1)
                throw BandException("bad block no, awaiting ${connection.blockNo-1}")

            results[block.command] = Result(block.command, rb.command, rspData.size)

            if (rb.command == Command.OK) {
                if (block.command == Command.A2) {
                    isHandshaked = true
                    hb.append("Handshake done!")
                }
            }
            else if (rb.command == Command.E0)
            {
                // The range uses declaration order and covers A0, A1 and A2. An E0 reply to any
                // other command is recorded in results, and the sequence continues.
                if (block.command in Command.A0..Command.A2) {
                    throw BandException("handshake error")
                }
            }
            else if (rb.command == Command.A1 && rb is BlockA1) {
                // An A1 reply is valid only after A0, and its digest must equal localDigest. The
                // answer, an A2 holding the SHA-256 of the band's challenge, goes to the front so
                // it is sent next.
                if (block.command != Command.A0)
                    throw BandException("bad command, ${block.command} -> ${rb.command}")

                if (!rb.digest.contentEquals(connection.localDigest))
                    throw BandException("invalid digest")

                val sha256 = rb.challenge.toSha256()
                val ba2 = BlockA2(digest = sha256)
                sb.append(" -> $ba2")

                commandQueue.add(0, ba2)
            }
            else if (rb.command == Command.BSC && rb is BlockBSC) {
                connection.bsc = rb

                // A count of 0 becomes 1, and counts are capped at 20: 0 gives 1, 7 gives 7, 35
                // gives 20. These BDM blocks are inserted at the front, so they run before the
                // remaining queued blocks.
                val bdmCount = min(if (rb.bdmCount == 0) 1 else rb.bdmCount, 20)

                sb.append("\n  -> type: ${rb.type}")
                sb.append("\n  -> version: ${rb.formatVersion()}")
                sb.append("\n  -> status: ${rb.type}")
                sb.append("\n  -> retrieve $bdmCount DBM")

                for (i in 1..bdmCount) {
                    commandQueue.add(0, Block(Command.BDM))
                }
            }
            else if (rb.command == Command.BDM && rb is BlockBDM) {
                connection.bdms.add(rb)
            }
            else if (rb.command == Command.BCM && rb is BlockBCM) {
                connection.bcm = rb
            }
            else
                throw BandException("unsupported command and block [cmd=${rb.command}, block=${rb.javaClass.simpleName}]")

            // Continues with the next block after 50 ms. When BYE's response empties the queue,
            // that call ends the exchange with QueueIsOver.
            handler.postDelayed({ nextCommand() }, 50)
        }
        catch(e: Exception) {
            ex = e
        }

        if (ex == null)
            log2(sb.toString())
        else {
            sb.append(" x: ${ex.message}")
            // Any parse, numbering or handshake failure is reported as Error, then the link is
            // closed.
            invokeStateCallback(State.Error)

            err2(sb.toString())
            bleClient.close()
        }

        if (hb.isNotEmpty())
            log(hb.toString())
    }

    /**
     * Exceptions thrown by the caller's callback are caught and logged so they do not escape into
     * the handler's queued work.
     */
    private fun invokeStateCallback(state: State) {
        try {
            stateCallback?.invoke(this, state, queueSource)
        }
        catch (e: Exception) {
            err("invoke state callback: ${e.message}")
        }
    }
}
