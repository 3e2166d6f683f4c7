/*
 * Builds the text of one outgoing datagram: a header block, a blank line, then the body, which can
 * be AES-CBC encrypted and Base64 encoded under a key made from the id. Setting head or data
 * clears the cached text, so the next read of message builds it again. decrypt uses the same key,
 * so only a reply encrypted under this id's key can be read. The sender updates attempts and
 * lastAttempt itself.
 */
package ru.ixsarix.weartracker.common.transport

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The default id lies in 10000..99999, but callers may pass any Int.
 */
class UdpMessage(
    val id: Int = Random.nextInt(90000) + 10000,
    val encryptionType: EncryptionType = EncryptionType.None
) {
    private val keySpec: SecretKeySpec
    private val ivSpec: IvParameterSpec
    var attempts = 0
    var lastAttempt: Long = 0L
    private val created = System.currentTimeMillis()
    var head = ""
        set(v) {
            field = v
            _message = ""
        }
    var data = ""
        set(v) {
            field = v
            _message = ""
        }
    var callback: ((Int, Map<String, String>) -> Unit)? = null

    init {
        // key and IV are both derived from the message id
        val keyBytes = ByteArray(16) { (id shr it).toByte() }
        keySpec = SecretKeySpec(keyBytes, "AES")
        ivSpec = IvParameterSpec(keyBytes)
    }

    fun getAge(): Duration = (System.currentTimeMillis() - created).toDuration(DurationUnit.MILLISECONDS)

    fun getLastAttemptAge(): Duration {
        // A zero lastAttempt means no send yet, so the age is zero rather than the time since the
        // epoch.
        return if (lastAttempt == 0L) Duration.ZERO else (System.currentTimeMillis() - lastAttempt).toDuration(DurationUnit.MILLISECONDS)
    }

    private var _message = ""

    val message: String
        get() {
            // An empty cache means the text was never built or a setter cleared it.
            if (_message.isNotEmpty()) {
                return _message
            }
            val builder = StringBuilder()
            if (head.isNotEmpty()) {
                builder.appendLine(head.trim())
                // This blank line ends the header block for the receiver.
                builder.appendLine()
            }
            if (encryptionType == EncryptionType.None) {
                builder.append(data)
            } else {
                builder.append(encrypt(data))
            }
            _message = builder.toString()
            return _message
        }

    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        }
        val encryptedBytes = cipher.doFinal(text.toByteArray(Charsets.UTF_8))

        return Base64.getEncoder().encodeToString(encryptedBytes)
    }

    fun decrypt(encryptedText: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        }
        val decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedText))
        return String(decryptedBytes, Charsets.UTF_8)
    }

    enum class EncryptionType(val value: Int) {
        None(0),
        Simple(1)
    }
}
