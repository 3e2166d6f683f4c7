// Replacement of the tracking server and the API server, run on this machine (no real server can be
// had here). HTTP: POST /osmand (the tracking messages, OsmAnd form fields) and POST /api/v1/message
// (the API server's messages); UDP: the protocol of UdpTransport/UdpMessage (X-Request-Id,
// X-Encryption-Type, X-Result-Code headers, a blank line, the fields; type 1 is AES with the key
// that UdpMessage derives from the request id). It records every message it accepts, and answers
// 200 when the message is stored, 404 for an unknown path, 403 for an unknown device id and 500
// when it cannot store the message.
// Run: mvn -B -q compile exec:java -Dexec.mainClass=server.TrackingServerKt -Dexec.args="<http port> <udp port> <record file> <device id>..."
package server

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class TrackingServer(
    private val devices: Set<String>,
    httpPort: Int = 0,
    udpPort: Int = 0,
    private val recordFile: File? = null,
) : Closeable {
    class Received(val via: String, val path: String, val fields: Map<String, String>)

    val received = CopyOnWriteArrayList<Received>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0)
    private val udp = DatagramSocket(udpPort, InetAddress.getLoopbackAddress())
    val httpPort: Int get() = http.address.port
    val udpPort: Int get() = udp.localPort

    init {
        http.createContext("/") { exchange ->
            val fields = parse(exchange.requestBody.readBytes().decodeToString())
            val (code, answer) = handle("http", exchange.requestURI.path, fields)
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        thread(isDaemon = true, name = "udp-server") { udpLoop() }
    }

    private fun handle(via: String, path: String, fields: Map<String, String>): Pair<Int, String> {
        if (path != TRACKING && path != API) return 404 to "error=not found"
        if (fields["id"] !in devices) return 403 to "error=unknown device"
        try {
            recordFile?.appendText("$via $path $fields\n")
        } catch (e: Exception) {
            return 500 to "error=cannot store"
        }
        received.add(Received(via, path, fields))
        return 200 to "result=ok"
    }

    private fun parse(body: String): Map<String, String> = body.trim().split("&").mapNotNull {
        val pair = it.split("=", limit = 2)
        if (pair.size == 2) pair[0] to URLDecoder.decode(pair[1], "UTF-8") else null
    }.toMap()

    private fun udpLoop() {
        val buffer = ByteArray(8_000)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                udp.receive(packet)
            } catch (e: Exception) {
                break
            }
            val text = String(packet.data, 0, packet.length)
            val headers = text.substringBefore("\n\n").lines().associate { it.substringBefore(":").trim() to it.substringAfter(":").trim() }
            val id = headers["X-Request-Id"]?.toIntOrNull() ?: continue
            val encryption = headers["X-Encryption-Type"]?.toIntOrNull() ?: 0
            val body = text.substringAfter("\n\n", "")
            val (code, answer) = try {
                handle("udp", TRACKING, parse(if (encryption > 0) aes(id, Cipher.DECRYPT_MODE, body) else body))
            } catch (e: Exception) {
                400 to "error=bad message"
            }
            val reply = "X-Request-Id: $id\nX-Result-Code: $code\n" +
                (if (encryption > 0) "X-Encryption-Type: $encryption\n\n" + aes(id, Cipher.ENCRYPT_MODE, answer) else "\n$answer")
            udp.send(DatagramPacket(reply.toByteArray(), reply.toByteArray().size, packet.socketAddress))
        }
    }

    // UdpMessage's cipher: the key and the IV are the request id's bytes
    private fun aes(id: Int, mode: Int, text: String): String {
        val key = ByteArray(16) { (id shr it).toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(key))
        return if (mode == Cipher.ENCRYPT_MODE) Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
        else String(cipher.doFinal(Base64.getDecoder().decode(text.trim())))
    }

    override fun close() {
        http.stop(0)
        udp.close()
    }

    companion object {
        const val TRACKING = "/osmand"
        const val API = "/api/v1/message"
    }
}

fun main(args: Array<String>) {
    val server = TrackingServer(args.drop(3).toSet(), args[0].toInt(), args[1].toInt(), File(args[2]))
    println("tracking server: http://127.0.0.1:${server.httpPort}${TrackingServer.TRACKING} udp://127.0.0.1:${server.udpPort}, " +
        "API server: http://127.0.0.1:${server.httpPort}/api/v1; records to ${args[2]}")
    Thread.currentThread().join()
}
