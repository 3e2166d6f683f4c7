/*
 * Provides shared helpers for formatting times, durations and numbers; for string, hex and byte
 * conversion; for moving Location objects to and from JSON; and for reading SharedPreferences
 * safely. It also builds zip archives and mail-share intents, and installs process-wide HTTPS
 * checks. Each function works on its own and keeps no shared state.
 */
package ru.ixsarix.lib

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.text.HexFormat

fun time2string(timeMs: Long) = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(timeMs)!!

// format: "HH:mm:ss"
fun duration2string(durationMs: Long): String {
    // Worked example: 3 725 000 ms gives h=1, then m=(3 725 000−3 600 000)/60 000=2 and s=(3 725
    // 000 mod 60 000)/1000=5, so the result is "01:02:05". Hours are not wrapped at 24.
    val h = durationMs / (60 * 60 * 1000L)
    val m = (durationMs - h * (60 * 60 * 1000L)) / (60 * 1000L)
    val s = (durationMs % (60 * 1000L)) / 1000L

    return String.format(Locale.getDefault(),"%02d:%02d:%02d", h, m, s)
}

// "dd.MM.yyyy HH:mm:ss"
fun datetime2string(timeMs: Long) = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(timeMs)!!

// default: "dd.MM.yyyy HH:mm:ss"
fun ZonedDateTime.toStringFmt(fmt: String = "dd.MM.yyyy HH:mm:ss") =
    DateTimeFormatter.ofPattern(fmt).format(this)!!

// default: "yyyy-MM-dd'T'HH:mm:ssX"
fun Date.toStringFmt(fmt: String = "yyyy-MM-dd'T'HH:mm:ssX"): String {
    // Epoch zero counts as "no date" and gives the text "NaN" instead of a 1970 timestamp.
    if (this.time == 0L) return "NaN"
    return SimpleDateFormat(fmt, Locale.getDefault()).format(this)!!
}

// "dd.MM.yyyy HH:mm:ss"
fun Date.toStringLocal(): String {
    val f = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
    // Pins the formatter to the device's default zone, in contrast to toStringUTC below.
    f.timeZone = TimeZone.getDefault()
    return if (this.time == 0L) {
        "NaN"
    } else {
        f.format(this)!!
    }
}

// "yyyy-MM-dd'T'HH:mm:ssX"
fun Date.toStringUTC(): String {
    val fmt = "yyyy-MM-dd'T'HH:mm:ssX"
    val f = SimpleDateFormat(fmt, Locale.getDefault())
    f.timeZone = TimeZone.getTimeZone("UTC")
    return if (this.time == 0L) {
        "NaN"
    } else {
        f.format(this)!!
    }
}

/**
 * Locale.ROOT keeps the decimal point as '.' whatever the device language is, so 1.5f.format()
 * gives "1.50".
 */
fun Float.format(d: Int = 2) = String.format(Locale.ROOT, "%.${d}f", this)

fun Double.format(d: Int = 2) = String.format(Locale.ROOT, "%.${d}f", this)

/**
 * When the string is cropped, the "..." suffix makes the result three characters longer than
 * maxLen.
 */
fun String.crop(maxLen: Int) = if (length <= maxLen) this else this.substring(0, maxLen)+"..."

// percent-encodes space and control characters only
fun String.urlEncode(): String {
    val sb = StringBuilder()
    for (ch in this) {
        // Only codes 0–32 are escaped, so a space becomes "%20" and every other character, '%'
        // included, passes through unchanged.
        if (ch.code <= 32) {
            sb.append("%%%02X".format(ch.code))
        }
        else {
            sb.append(ch)
        }
    }
    return sb.toString()
}

// decodes %XX sequences and the escaped "\n", "\r", "\s" markers
fun String.urlDecode() =
    this.replace("%([0-9a-fA-F]{2})".toRegex()) {
        // The regex allows only hex digits here, so the parse always succeeds and "%41" becomes
        // "A".
        var s = it.groupValues[1]
        s.toIntOrNull(16)?.let {n -> s = n.toChar().toString() }
        s
    }.replace("\\n", "\n")
        .replace("\\r", "\n")
        .replace("\n\n", "\n")
        .replace("\\s", " ")

fun String?.toBool(def: Boolean = false): Boolean {
    if (this == null) return def
    var s = trim()
    if (s.isEmpty()) return def
    // Only the first non-blank character decides the result: "yes", "True" and "1" give true,
    // while "no", "0" and any other text give false.
    var ch = s[0].lowercaseChar()
    return (ch == '1' || ch == 't' || ch == 'y')
}

fun String.toBytes(limit: Int = 0): ByteArray {
    // Separators are dropped before pairing. An odd trailing digit forms a one-digit byte, so "AB
    // C" gives 0xAB, 0x0C. With limit 1 the result is cut to 0xAB.
    val s = this.filter { it in hexChars }
    val v = s.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
    return if (limit > 0 && v.size > limit) v.sliceArray(0 until limit) else v
}

private val hexChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Java's formatter prints a negative Byte as its unsigned value, so -1 gives "FF".
 */
fun Byte.toHex() = "%02X".format(this)!!

@OptIn(ExperimentalStdlibApi::class)
fun UByte.toHex(fmt: HexFormat = HexFormat.UpperCase) = this.toHexString(fmt)

fun Int.toHex(fmt: String="%08X") = fmt.format(this)

/**
 * n counts from the least significant byte: 0x12345678.getByte(1) gives 0x56.
 */
fun Int.getByte(n: Int) = ((this shr (8 * n)) and 0xFF).toByte()

fun UInt.getByte(n: Int) = ((this shr (8 * n)) and 0xFFu).toByte()

/**
 * The separator goes only between bytes, so [0x01, 0xAB] with ":" gives "01:AB".
 */
fun ByteArray.toHex(sep: String = "") = this.fold(StringBuilder(), { sb, b -> if (!sep.isEmpty() && sb.isNotEmpty()) sb.append(sep); sb.append("%02X".format(b)) }).toString()

fun ByteArray.toSha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

fun Map<String, String>.join(head: String = "{", tail:String = "}", keySep: String = ":", pairSep: String = ",", lineEnd: String = ";") =
    with (StringBuilder(head)) {
        var f = false
        for ((key, value) in this@join) {
            if (f) append(pairSep)
            append("$key$keySep$value")
            f = true
        }
        // With the default head the builder is never empty, so lineEnd is always added:
        // {"a"→"1","b"→"2"} gives "{a:1,b:2;}" and an empty map gives "{;}".
        if (isNotEmpty()) append(lineEnd)
        append(tail)
        toString()
    }

/**
 * A coordinate of exactly 0.0 is treated as missing, in the same way as NaN.
 */
fun Location.hasLatLon() = !(latitude.isNaN() || latitude == 0.0) && !(longitude.isNaN() || longitude == 0.0)

fun Location.toJSON(): JSONObject {
    val json = JSONObject()
    json.put("time", time)
    json.put("lat", latitude)
    json.put("lon", longitude)
    json.put("acc", accuracy)
    // Altitude and its accuracy are written only when a vertical accuracy is present, so readers
    // must expect "alt" and "vacc" to be absent.
    if (hasVerticalAccuracy()) {
        json.put("alt", altitude)
        json.put("vacc", verticalAccuracyMeters)
    }
    json.put("speed", speed)
    json.put("angle", bearing)
    return json
}

fun Location.assignJSON(json: JSONObject?) {
    if (json == null) return
    // Any key that is missing falls back to zero, so a partial JSON object still overwrites every
    // field.
    time = json.optLong("time", 0)
    latitude = json.optDouble("lat", 0.0)
    longitude = json.optDouble("lon", 0.0)
    accuracy = json.optDouble("acc", 0.0).toFloat()
    altitude = json.optDouble("alt", 0.0)
    verticalAccuracyMeters = json.optDouble("vacc", 0.0).toFloat()
    speed = json.optDouble("speed", 0.0).toFloat()
    bearing = json.optDouble("angle", 0.0).toFloat()
}

fun SharedPreferences.safeGetBool(key: String, def: Boolean = false) =
    try {
        // The value is stored as a string, and only "true" in any letter case parses as true. A
        // value stored under another type makes getString throw, and the catch then returns def.
        getString(key, "$def")?.toBoolean() ?: def
    } catch (e: Exception) {
        def
    }

fun SharedPreferences.safeGetInt(key: String, def: Int = 0) =
    try {
        getString(key, "")?.toIntOrNull() ?: def
    } catch (e: Exception) {
        def
    }

fun JSONObject.safeGetString(key: String, def: String = ""): String {
    // A key that is missing or holds JSON null both give def.
    return if (isNull(key)) def else optString(key, def)
}

fun zip(zipFile: File, srcFiles: Array<File>): File {
    val buffer = 4096
    ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
        val data = ByteArray(buffer)
        srcFiles.forEach {
            // Files that do not exist are skipped silently and produce no entry.
            if (!it.exists()) return@forEach
            BufferedInputStream(FileInputStream(it), buffer).use { ins ->
                val ze = ZipEntry(it.name)
                out.putNextEntry(ze)
                while (true) {
                    val count = ins.read(data, 0, buffer)
                    if (count == -1) break
                    out.write(data, 0, count)
                }
            }
        }
    }
    return zipFile
}

fun makeSendIntent(context: Context, subject: String, mailTo: Array<String>, text: Array<String>, files: Array<File>): Intent {
    val intent = Intent()
    with(intent) {
        action = Intent.ACTION_SEND_MULTIPLE
        type = "text/html"
        putExtra(Intent.EXTRA_EMAIL, mailTo)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        // Body text is attached only when there are no attachments.
        if (files.isEmpty()) {
            putExtra(Intent.EXTRA_TEXT, text)
        }
        if (files.isNotEmpty()) {
            val uris = ArrayList<Uri>()
            for (file in files) {
                uris.add(
                    FileProvider.getUriForFile(
                        context.applicationContext,
                        context.applicationContext.packageName + ".FileProvider",
                        file
                    )
                )
            }
            // Plain assignment replaces any earlier flags. It lets the receiving app read the
            // content URIs.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
    }
    return intent
}

// installs a socket factory and hostname verifier backed by the platform's default
// certificate and hostname checks for all HttpsURLConnection instances
fun installDefaultSslChecks() {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the platform's default trust store. first() throws if
    // no X509TrustManager is returned.
    tmf.init(null as KeyStore?)
    val platformTm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    val tm = arrayOf<TrustManager>(object : X509TrustManager {
        override fun getAcceptedIssuers(): Array<X509Certificate> = platformTm.acceptedIssuers
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            platformTm.checkClientTrusted(chain, authType)
        }
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            platformTm.checkServerTrusted(chain, authType)
        }
    })
    val sc = SSLContext.getInstance("SSL")
    sc.init(null, tm, SecureRandom())
    // Only HttpsURLConnection instances created after this call pick up the new factory.
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
    // The current verifier is captured before it is replaced, so the lambda delegates to it and
    // not to itself.
    val platformHv = HttpsURLConnection.getDefaultHostnameVerifier()
    HttpsURLConnection.setDefaultHostnameVerifier { host, session -> platformHv.verify(host, session) }
}

/**
 * Reads the byte as unsigned, so -1 gives 255.
 */
fun Byte.toIntU() = this.toInt() and 0xFF

/**
 * false maps to GONE, which frees the view's layout space, not to INVISIBLE.
 */
fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE
