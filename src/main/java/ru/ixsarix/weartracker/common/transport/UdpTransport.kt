/*
 * Sends string requests over UDP and matches replies to them by the X-Request-Id header.
 * sendMessage wraps each request in a UdpMessage and adds it to a concurrent map. The thread
 * started by start sends each queued message once and fails those older than 30 seconds. In each
 * pass it also waits up to 100 ms for one reply, parses it, calls the matching callback and
 * removes that entry. stop closes the socket and drops the queue.
 */
package ru.ixsarix.weartracker.common.transport

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.time.toDuration
import kotlin.time.DurationUnit
import ru.ixsarix.lib.Platform
import ru.ixsarix.lib.crop
import ru.ixsarix.lib.join
import ru.ixsarix.weartracker.common.TrackerConfig
import ru.ixsarix.weartracker.common.transport.UdpMessage.EncryptionType

class UdpTransport(context: Context) : WearTransport(context, "UDP", TrackerConfig.DEFAULT_UDP_PORT) {

    private var isStarted = false
    private var udpSocket: DatagramSocket? = null
    private var udpThread: Thread? = null
    private var encryptionType: EncryptionType = EncryptionType.None

    private val messageQueue = ConcurrentHashMap<Int, UdpMessage>()

    /**
     * The transport counts as locked while any request waits for a reply or a timeout.
     */
    override fun isLocked() = messageQueue.isNotEmpty()

    /**
     * Fails every queued request with code 0 and a timeout error, the same result the loop gives
     * on expiry.
     */
    override fun unlock() {
        for ((requestId, message) in messageQueue) {
            log("message unlock: id=$requestId try=${message.attempts} age=${message.getAge()}")
            message.callback?.invoke(0, mapOf("error" to "timeout"))
            messageQueue.remove(requestId)
        }
    }

    override fun start(url: String) {
        super.start(url)

        encryptionType = if (baseUrl.startsWith("udp://")) EncryptionType.None
            else if (baseUrl.startsWith("udps://")) EncryptionType.Simple
            else throw Exception("Url must begins with udp:// or udps://")
        log("encryptionType: $encryptionType")

        isStarted = true

        udpSocket = DatagramSocket(localPort)

        udpThread = thread {
            log("thread started")
            // An empty queue is polled every 100 ms, and after an unexpected exception the thread
            // waits a minute before it tries again.
            while (isStarted) {
                try {
                    if (messageQueue.isEmpty()) {
                        Thread.sleep(100)
                        continue
                    }
                    messageLoop()
                } catch (e: Exception) {
                    err("unhandled thread exception: ${e.javaClass.simpleName} ${e.message}")
                    Thread.sleep(60000)
                }
            }
            log("thread finished")
            // With udpThread null, sendMessage treats the transport as not started.
            udpThread = null
            isStarted = false
        }
    }

    override fun stop() {
        super.stop()

        // Closing the socket makes a pending receive throw SocketException, which messageLoop
        // logs; with isStarted false the thread loop then ends.
        udpSocket?.close()
        udpSocket = null
        isStarted = false

        // Queued messages are dropped without their callbacks being called.
        messageQueue.clear()
    }

    private fun error(msg: String, callback: (Int, Map<String, String>) -> Unit) {
        err("  x: $msg")
        // Local failures report code 500, which differs from the 0 used for timeouts.
        callback(500, mapOf("error" to msg))
    }

    override fun sendMessage(data: Map<String, String>, headers: Map<String, String>?, callback: (Int?, Map<String, String>) -> Unit) {
        sendMessage(data.join("", "", "=", "&", ""), headers, callback)
    }

    override fun sendMessage(data: String, headers: Map<String, String>?, callback: (Int?, Map<String, String>) -> Unit) {

        log("send message")
        if (Platform.isDebug) log(data) else log(data.crop(64))

        // Without a running thread, a queued message would never be sent or expire, so it fails at
        // once.
        if (!isStarted || udpThread == null) {
            error("transport not started", callback)
            return
        }

        // Ids here lie in 100000..999999, and the id also sets the encryption key.
        val message = UdpMessage(Random.nextInt(900000) + 100000, encryptionType)

        val headerBuilder = StringBuilder()
        headerBuilder.appendLine("X-Request-Id: ${message.id}")

        if (headers != null) {
            for ((k, v) in headers) {
                headerBuilder.appendLine("$k: $v")
            }
        }

        // The receiver learns of encryption only from this header, because the body is encrypted
        // when message is built.
        if (encryptionType != EncryptionType.None) {
            headerBuilder.appendLine("X-Encryption-Type: ${encryptionType.value}")
        }

        message.head = headerBuilder.toString()
        message.data = data
        message.callback = callback

        messageQueue[message.id] = message
        requestLock = System.currentTimeMillis()
        log("  => enqueued [${messageQueue.size}]")
    }

    private fun messageLoop() {

        // The local copy keeps one socket for the whole pass even if stop clears the field.
        val udpSocket = this.udpSocket ?: throw Exception("udp socket is null")

        try {
            // A ConcurrentHashMap iterator allows removal during iteration and does not throw.
            for ((requestId, message) in messageQueue) {
                // Each message is sent once; if no reply comes, it ends at the 30-second timeout.
                if (message.attempts == 0) {
                    val buf = message.message.toByteArray()
                    val packet = DatagramPacket(buf, buf.size, remoteAddress, remotePort)
                    log("send paket: id=$requestId try=${message.attempts} size=${buf.size}")
                    if (Platform.isDebug) log(message.message)
                    // counted before sending, so a message whose send fails still times out
                    message.attempts++
                    message.lastAttempt = System.currentTimeMillis()
                    udpSocket.send(packet)
                }
                // Age counts from creation, not from the send.
                if (message.getAge() > 30.toDuration(DurationUnit.SECONDS)) {
                    log("message timeout: id=$requestId try=${message.attempts} age=${message.getAge()}")
                    message.callback?.invoke(0, mapOf("error" to "timeout"))
                    messageQueue.remove(requestId)
                }
            }

            try {
                // receive truncates a reply longer than 8000 bytes to the buffer size.
                val buf = ByteArray(8_000)
                val packet = DatagramPacket(buf, buf.size)
                udpSocket.soTimeout = 100
                udpSocket.receive(packet)

                val message = String(buf.copyOfRange(0, packet.length))

                log("received: ${packet.length} bytes")
                if (Platform.isDebug) log(message)

                var resultMessage = ""
                var requestId = 0
                var headers = true
                var encryptionType = 0
                var resultCode = 0

                // Lines split on \n when present, otherwise on \r; trim removes the \r left by
                // CRLF.
                val lines = if (message.contains("\n")) message.split("\n") else message.split("\r")
                for (line in lines) {
                    val v = line.trim()
                    // The first empty line ends the headers. Body lines are joined with no
                    // separator, so a Base64 body wrapped over several lines comes back together.
                    if (v.isEmpty()) {
                        headers = false
                        continue
                    }
                    if (headers) {
                        // Only the text up to a second colon counts, so "X-Result-Code: 200" gives
                        // header X-Result-Code and value 200.
                        val parts = v.split(":")
                        val header = (parts.getOrNull(0) ?: "").trim()
                        val value = (parts.getOrNull(1) ?: "").trim()
                        when (header) {
                            "X-Request-Id" -> requestId = value.toIntOrNull() ?: 0
                            "X-Encryption-Type" -> encryptionType = value.toIntOrNull() ?: 0
                            "X-Result-Code" -> resultCode = value.toIntOrNull() ?: 0
                        }
                        continue
                    }
                    resultMessage += v
                }

                // A missing or non-numeric X-Request-Id gives 0, which no id from sendMessage
                // uses.
                if (requestId == 0) {
                    err("  x: zero request id")
                    return
                }
                val msg = messageQueue[requestId]
                // A reply for a request that has already timed out or been answered is dropped.
                if (msg == null) {
                    err("  x: no message for request id")
                    return
                }

                val result = mutableMapOf<String, String>()
                if (resultMessage.isNotEmpty()) {
                    // Any positive X-Encryption-Type decrypts with the matched request's key.
                    if (encryptionType > 0) {
                        resultMessage = msg.decrypt(resultMessage)
                        log("]$resultMessage[")
                    }
                    for (line in resultMessage.split("&")) {
                        // With limit 2, an '=' inside a value is kept: "Token=a%20b=c" gives key
                        // token and value "a b=c".
                        val parts = line.split("=", limit = 2)
                        val key = (parts.getOrNull(0) ?: "").lowercase()
                        val value = URLDecoder.decode(parts.getOrNull(1) ?: "", StandardCharsets.UTF_8.toString())
                        // A pair with an empty key or an empty value is left out of the result.
                        if (key.isEmpty() || value.isEmpty()) continue
                        result[key] = value
                    }
                }

                log("  => $resultCode, ${resultMessage.length} bytes, ${msg.getAge().inWholeMilliseconds} ms")
                // If X-Result-Code is absent, the code is 0, the same code a timeout gives.
                msg.callback?.invoke(resultCode, result)
                messageQueue.remove(requestId)
            } catch (e: SocketTimeoutException) {
                // no reply within the receive timeout
            }
        } catch (e: SocketException) {
            // A socket error ends this pass, and the thread calls messageLoop again while it is
            // started.
            err("  X: ${e.message}")
        }
    }
}
