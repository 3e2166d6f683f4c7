/*
 * Defines the shared vocabulary for talking to a band over BLE. It holds the one-byte device-type
 * and command codes, the GATT service and characteristic UUIDs, and the manufacturer-data keys
 * used in scan filters. It also holds a family of Block classes that model each message sent to or
 * received from the band, plus logging under a per-instance tag. Subclasses get the enums, blocks
 * and extension helpers as members, so code like BandClient can call `toCommand()` or
 * `needHandshake()` directly on bytes and commands.
 */
package ru.ixsarix.weartracker.common.band

import android.util.Log
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.ble.Ble

open class Band(tag: String) {


    companion object {

        const val ESP_DEVICE_NAME = "EspBand"
        const val WEAR_DEVICE_NAME = "WearBand"

        /**
         * Manufacturer-data keys used in BLE scan filters: BandClient matches the type key against
         * the single byte of the band's Type value and the ID key against 8 bytes derived from the
         * band ID.
         */
        const val MANUFACTURER_KEY_DEVICE_TYPE: Int = 0x5071
        const val MANUFACTURER_KEY_DEVICE_ID: Int = 0x5072
        private const val MANUFACTURER_KEY = 0x5070

        val SERVICE_UUID: UUID = UUID.fromString("5070f542-13d5-46be-9294-9852fd026100")
        val CHARACTERISTIC_COMMAND_UUID: UUID = UUID.fromString("5070f542-13d5-46be-9294-9852fd026101")
        val CHARACTERISTIC_RESPONSE_UUID: UUID = UUID.fromString("5070f542-13d5-46be-9294-9852fd026102")
        val CHARACTERISTIC_DEVICE_ID_UUID: UUID = UUID.fromString("5070f542-13d5-46be-9294-9852fd02610f")
        /**
         * Assigned to the BLE client's wanted services before each connection attempt.
         */
        val services = listOf(Ble.Service(SERVICE_UUID, WEAR_DEVICE_NAME))


        // Unknown codes map to Type.Unknown
        fun uByteToType(value: UByte): Type =
            Type.entries.find{it.value == value}  ?: Type.Unknown

    }

    enum class Type(val value: UByte) {
        EspBand(0xEBu),
        WearBand(0x57u),
        Unknown(0x00u)
    }

    /**
     * Declaration order matters: BandClient tests `command in A0..A2`, which compares ordinals, so
     * A0, A1 and A2 must stay adjacent and in this order.
     */
    enum class Command(val value: UByte) {
        OK(0x00u),
        E0(0xE0u),
        A0(0xA0u),
        A1(0xA1u),
        A2(0xA2u),
        BSC(0x01u),
        BDM(0x02u),
        BCM(0x05u),
        ID(0x1Du),
        BYE(0xF0u),
        BYE_BYE(0xF5u),
        UNKNOWN(0xFFu),
    }


    internal fun Type.toByte() = value

    fun UByte.toType() = uByteToType(this)


    /**
     * Bytes with no matching entry become UNKNOWN rather than failing.
     */
    internal fun UByte.toCommand() = Command.entries.find{ cmd -> cmd.value == this} ?:Command.UNKNOWN

    /**
     * The handshake commands, ID, BYE and BYE_BYE may be sent before the handshake has completed.
     * Every other command, including OK, E0 and UNKNOWN, requires a completed handshake.
     */
    fun Command.needHandshake() = when(this) {
        Command.A0 ,Command.A1, Command.A2, Command.ID, Command.BYE, Command.BYE_BYE -> false
        else -> true
    }

    /**
     * `no` is mutable so a block's number can be assigned after construction. `tries` counts send
     * attempts; BandClient gives up after 5.
     */
    open class Block(val command: Command, var no: Int = 0, val ver: Int=1) {

        var tries= 0
        override fun toString()= "cmd.$command n.$no v.$ver"
    }

    class BlockE0(no: Int): Block(Command.E0, no)
    class BlockOK(no: Int): Block(Command.OK, no)
    class BlockBYE(no: Int=0): Block(Command.BYE, no)
    class BlockByeBye(no: Int=0): Block(Command.BYE_BYE, no)
    class BlockID(): Block(Command.ID)
    class BlockA0(no: Int=1, val challenge: ByteArray): Block(Command.A0, no) {
        override fun toString() = "${super.toString()} chg.${challenge.size}"
    }
    class BlockA1(no: Int=0, val challenge: ByteArray, val digest: ByteArray): Block(Command.A1, no) {
        override fun toString() = "${super.toString()} chg.${challenge.size} dgt.${digest.size}"
    }
    class BlockA2(no: Int=0, val digest: ByteArray): Block(Command.A2, no) {
        override fun toString() = "${super.toString()} dgt.${digest.size}"
    }
    class BlockBSC(
        no: Int=0,
        val type: Type,
        val version: Int,
        val status: Byte,
        val bdmCount: Int
    ): Block(Command.BSC, no) {
        /**
         * Splits the version into major and two-digit minor parts: 123 gives "1.23" and 5 gives
         * "0.05".
         */
        fun formatVersion() = "%d.%02d".format(version/100, version % 100)
        override fun toString() =
            "${super.toString()} typ.$type ver.${formatVersion()} sta.$status bdm.$bdmCount"
    }

    class BlockBDM(
        no: Int=0,
        val time: Long,
        val status: Byte,
        val battery: Byte,
        val temperature: Byte,
        val sensors: UInt
    ): Block(Command.BDM, no) {
        /**
         * Recomputed from the wall clock on every read, treating `time` as epoch milliseconds. A
         * block stamped 1500 ms ago reports 1.5s; a time in the future gives a negative duration.
         */
        val age
            get() = (System.currentTimeMillis()-time).toDuration(DurationUnit.MILLISECONDS)
        override fun toString() = "${super.toString()} ${toStr()}"
        fun toStr() = "age.$age ${toS()}"
        fun toS() = "sta.$status bat.$battery t.$temperature sens.$sensors"
    }

    class BlockBCM(
        no: Int=0,
        val mode: Int,
        val sleepTime: Int,
        val workTimeout: Int,
        val setupTimeout: Int
    ): Block(Command.BCM, no) {
        /**
         * Copy constructor: keeps the four configuration fields but resets the block number to 0.
         */
        constructor(bcm: BlockBCM): this(0, bcm.mode, bcm.sleepTime, bcm.workTimeout, bcm.setupTimeout)
        override fun toString() = "${super.toString()} ${toStr()}"
        fun toStr() = "mode.$mode ${toS()}"
        fun toS() = "sleep.$sleepTime work.$workTimeout setup.$setupTimeout"
    }

    open class BandException(message: String): Exception(message)



    /**
     * Copied into the client's connection at the start of every connect.
     */
    var temperatureOffset: Byte = 0
    /**
     * Log tag is "Band." plus the constructor argument, so Band("Client") logs under
     * "Band.Client".
     */
    private val tag = "Band.${tag}"

    internal fun log(msg: String) {
        Log.i(tag, msg)
    }

    internal fun warn(msg: String) {
        Log.w(tag, msg)
    }

    internal fun err(msg: String) {
        Log.e(tag, msg)
    }



}
