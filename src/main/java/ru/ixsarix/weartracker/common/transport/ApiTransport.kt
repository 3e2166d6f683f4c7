package ru.ixsarix.weartracker.common.transport

import android.content.Context
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.concurrent.thread
import ru.ixsarix.lib.crop
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.TrackerConfig

/**
 * HTTP(S) transport: each message is a form POST to the base url, answered on a thread of its own
 * with the response code (null when the server cannot be reached) and the "k=v&..." answer.
 * It carries the tracking messages of an http(s) tracking_server and the API server's messages.
 */
class ApiTransport(context: Context) : WearTransport(context, "HTTP", 443) {

    override fun sendMessage(data: Map<String, String>, headers: Map<String, String>?, callback: (Int?, Map<String, String>) -> Unit) {
        sendMessage(data.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }, headers, callback)
    }

    override fun sendMessage(data: String, headers: Map<String, String>?, callback: (Int?, Map<String, String>) -> Unit) {
        log("send message: ${data.crop(64)}")
        requestLock = System.currentTimeMillis()
        thread {
            var code: Int? = null
            val result = mutableMapOf<String, String>()
            try {
                val connection = URL(baseUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                headers?.forEach { (k, v) -> connection.setRequestProperty(k, v) }
                connection.outputStream.use { it.write(data.toByteArray()) }
                code = connection.responseCode
                val answer = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.use { it.reader().readText() } ?: ""
                for (line in answer.trim().split("&")) {
                    val parts = line.split("=", limit = 2)
                    if (parts.size == 2 && parts[0].isNotEmpty()) result[parts[0].lowercase()] = URLDecoder.decode(parts[1], "UTF-8")
                }
                connection.disconnect()
            } catch (e: Exception) {
                err("  X: ${e.javaClass.simpleName} ${e.message}")
                result["error"] = e.message ?: e.javaClass.simpleName
            }
            lastRequestTime = System.currentTimeMillis()
            log("  => $code $result")
            // locked until the caller has the answer, as UdpTransport keeps its queue
            callback(code, result)
            unlock()
        }
    }

    /**
     * A message to the API server (setting api_server), for example one that ActionReceiver passes
     * on; the callback gets the response code, or the error.
     */
    fun sendMsg(type: Int, subject: String, message: String, callback: (String) -> Unit) {
        val server = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(TrackerConfig.PREF_API_SERVER, null) ?: TrackerConfig.DEFAULT_API_SERVER
        try {
            start("$server/message")
        } catch (e: Exception) {
            err("  X: ${e.message}")
            callback("error: ${e.message}")
            return
        }
        sendMessage(mapOf("id" to TrackerApp.config.deviceId, "type" to type.toString(),
            "subject" to subject, "message" to message)) { code, result ->
            callback(if (code == null) "error: ${result["error"]}" else "$code")
        }
    }
}
