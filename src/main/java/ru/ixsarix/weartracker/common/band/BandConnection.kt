/*
 * Builds and parses the framed binary blocks of a band link and holds the state of one connection.
 * makeCommand creates an outgoing block, packBlock frames it with a header and a running block
 * number, and parseBlock checks an incoming frame and turns it into a typed Block. The fields keep
 * session state: the next block number, the digest of the last challenge sent, the handshake flag,
 * the latest status and mode blocks, a queue of data blocks and the time of last activity. clear()
 * resets most of this so the object can be reused.
 */
package ru.ixsarix.weartracker.common.band

import java.security.SecureRandom
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.lib.getByte
import ru.ixsarix.lib.toHex
import ru.ixsarix.lib.toIntU
import ru.ixsarix.lib.toSha256

class BandConnection : Band("Connection") {
    val challengeSize = 32

    /**
     * SHA-256 of the last challenge that makeCommand(A0) produced; null until one has been made,
     * and clear() does not reset it.
     */
    var localDigest: ByteArray? = null
    /**
     * Number given to the next packed block that has none of its own; packBlock advances it.
     */
    var blockNo = 1
    var response: ByteArray? = null
    var isHandshaked = false
    var closeOverMs: Int = 0

    var bsc: BlockBSC? = null
    var bcm: BlockBCM? = null
    var bdms = ArrayDeque<BlockBDM>()

    private val random = SecureRandom()

    private var lastActivity = System.currentTimeMillis()

    fun updateActivity() {
        lastActivity = System.currentTimeMillis()
    }

    /**
     * Time since the last updateActivity() call, or since construction if it was never called.
     */
    fun getActivityAge(): Duration = (System.currentTimeMillis() - lastActivity).toDuration(DurationUnit.MILLISECONDS)

    /**
     * Resets the block counter, response, handshake flag and stored blocks, but leaves
     * localDigest, closeOverMs and the activity time as they are.
     */
    fun clear() {
        blockNo = 1
        response = null
        isHandshaked = false
        bsc = null
        bcm = null
        bdms.clear()
    }

    /**
     * Only A0 is supported; any other command throws BandException.
     */
    fun makeCommand(cmd: Command): Block {
        when (cmd) {
            Command.A0 -> {
                // Makes a fresh 32-byte random challenge and keeps its SHA-256 in localDigest.
                val ch = ByteArray(challengeSize).also { random.nextBytes(it) }
                localDigest = ch.toSha256()
                return BlockA0(challenge = ch)
            }

            else -> throw BandException("[make command] unsupported command [$cmd]")
        }
    }

    /**
     * A block number of 0 means unassigned: it takes the connection's counter, and falls back to 1
     * if the counter is also 0, so a packed block never carries number 0.
     */
    fun packBlock(block: Block): ByteArray {
        if (block.no == 0) {
            block.no = blockNo
        }
        if (block.no == 0) {
            block.no = 1
        }

        // The counter follows the block just packed, so an explicitly numbered block resets the
        // sequence from that point.
        blockNo = block.no + 1

        // header: begin marker, size (filled in below), block no, command, version
        var head = byteArrayOf(0xAA.toByte(), 0, block.no.toByte(), block.command.value.toByte(), block.ver.toByte())

        val data: ByteArray = when (block) {
            is BlockA0 -> block.challenge
            is BlockA1 -> block.challenge + block.digest
            is BlockA2 -> block.digest
            is BlockBSC -> {
                // Status payload is 10 bytes: type, two version bytes, status, two count bytes,
                // then four zero bytes.
                val bb = ByteArray(10)
                bb[0] = block.type.value.toByte()
                bb[1] = block.version.getByte(0)
                bb[2] = block.version.getByte(1)
                bb[3] = block.status
                bb[4] = block.bdmCount.getByte(0)
                bb[5] = block.bdmCount.getByte(1)
                bb[6] = 0
                bb[7] = 0
                bb[8] = 0
                bb[9] = 0

                bb
            }

            is BlockBCM -> {
                val bb = ByteArray(10)
                bb[0] = block.mode.toByte()
                // sleepTime is split low byte first, so 300 gives 0x2C, 0x01.
                bb[1] = (block.sleepTime and 0xFF).toByte()
                bb[2] = ((block.sleepTime shr 8) and 0xFF).toByte()
                bb[3] = block.workTimeout.toByte()
                bb[4] = block.setupTimeout.toByte()
                bb[5] = 0
                bb[6] = 0
                bb[7] = 0
                bb[8] = 0
                bb[9] = 0

                bb
            }

            is BlockBDM -> {
                val bb = ByteArray(10)
                // Age is sent as whole seconds in four bytes, in the order getByte(0..3) returns
                // them.
                val delta = block.age.inWholeSeconds.toInt()
                for (i in 0..3) {
                    bb[i] = delta.getByte(i)
                }
                bb[4] = block.status
                bb[5] = block.battery
                bb[6] = block.temperature
                bb[7] = block.sensors.getByte(0)
                bb[8] = block.sensors.getByte(1)
                bb[9] = 0

                bb
            }

            else -> ByteArray(0)
        }

        // With at most 252 payload bytes, the size byte (3 header bytes plus payload) stays at or
        // below 255.
        if (data.size > 252) {
            throw BandException("data size too big [${data.size}]")
        }

        head += data

        // Size counts everything after the size byte. For A0 the frame is 5 + 32 = 37 bytes, so
        // this byte is 35.
        head[1] = (head.size - 2).toByte()

        return head
    }

    @Throws(BandException::class)
    fun parseBlock(data: ByteArray): Block {
        // Five bytes are needed for the marker, size, number, command and version.
        if (data.size < 5) {
            throw BandException("size too small [${data.size}]")
        }

        if (data[0].toIntU() != 0xAA) {
            throw BandException("bad block begin marker [${data[0].toHex()}]")
        }

        val blockSz = data[1].toIntU()
        val dataSize = data.size - 2

        if (blockSz != dataSize) {
            throw BandException("bad block size [blockSz=$blockSz, dataSize=${data.size}]")
        }

        val no: Int = data[2].toIntU()
        val commandByte = data[3].toUByte()

        val command = commandByte.toCommand()

        if (command == Command.UNKNOWN) {
            throw BandException(String.format("unknown command [%02X]", commandByte.toInt()))
        }

        val version: Int = data[4].toIntU()

        // The payload is everything after the version byte, or empty if the frame is only a
        // header.
        val body = if (data.size < 6) ByteArray(0) else data.sliceArray(5..data.lastIndex)

        // An empty payload yields a plain Block for any command, so this check comes before the
        // per-command size checks.
        if (body.isEmpty()) {
            return Block(command, no)
        }

        when (command) {
            Command.E0 -> return BlockE0(no)
            Command.OK -> return BlockOK(no)
            Command.BYE -> return BlockBYE(no)
            Command.BYE_BYE -> return BlockByeBye(no)
            Command.A0 -> {
                if (version != 1 || body.size != 32) {
                    throw BandException("invalid command data size [cmd=$command, ver=${version}, sz=${body.size}]")
                }

                return BlockA0(no, body)
            }
            Command.A1 -> {
                if (version != 1 || body.size != 64) {
                    throw BandException("invalid command data size [cmd=$command, ver=${version}, sz=${body.size}]")
                }

                val challenge: ByteArray = body.sliceArray(0..31)
                val digest: ByteArray = body.sliceArray(32..63)

                return BlockA1(no, challenge, digest)
            }
            Command.A2 -> {
                if (version != 1 || body.size != 32) {
                    throw BandException("invalid command data size [cmd=$command, ver=${version}, sz=${body.size}]")
                }

                return BlockA2(no, body)
            }
            Command.BSC -> {
                if (version != 1 || body.size != 10) {
                    throw BandException("invalid command data size [cmd=$command, ver=${version}, sz=${body.size}]")
                }

                val type = body[0].toUByte().toType()
                if (type == Type.Unknown) {
                    throw BandException("unknown device type [${body[0]}]")
                }

                val hwv = body[1] + 100 * body[2]
                val status = body[3]
                // Little-endian count: 0x10, 0x02 gives 16 + 512 = 528.
                val bdmCount = body[4].toIntU() + 256 * body[5].toIntU()

                return BlockBSC(no, type, hwv, status, bdmCount)
            }
            Command.BDM -> {
                if (version != 1 || body.size != 10) {
                    throw BandException("invalid command data size [cmd=$command, ver=${version}, sz=${body.size}]")
                }

                // Four-byte little-endian count of seconds, least significant byte first.
                val timeDelta = body[0].toIntU() + body[1].toIntU() * 0x100 + body[2].toIntU() * 0x10000 + body[3].toIntU() * 0x1000000
                // Converts the age to an absolute time in milliseconds. A delta of 60 gives a time
                // one minute before now.
                val now = System.currentTimeMillis() - timeDelta.toLong() * 1000
                val status = body[4]
                val battery = body[5]
                // The raw byte is shifted by temperatureOffset and truncated back to a byte.
                val temperature = (body[6] + temperatureOffset).toByte()
                // Two bytes of sensor data are combined little endian into an unsigned value.
                val sensors: UInt = body[7].toUByte().toUInt() + body[8].toUByte().toUInt() * 0x100u

                return BlockBDM(no, now, status, battery, temperature, sensors)
            }

            Command.BCM -> {
                if (version != 1 || body.size != 10) {
                    throw BandException("invalid command data size [cmd=$command, ver=${version}, sz=${body.size}]")
                }

                val mode = body[0]
                // Reverses the BCM packing: 0x2C, 0x01 gives 44 + 256 = 300.
                val sleep = body[1].toIntU() + body[2].toIntU() * 0x100
                val work = body[3].toIntU()
                val setup = body[4].toIntU()

                return BlockBCM(no, mode.toInt(), sleep, work, setup)
            }

            else -> throw BandException(String.format("unsupported command [%02X]", commandByte.toInt()))
        }
    }
}
