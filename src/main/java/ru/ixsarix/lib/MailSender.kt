/*
 * Sends an email with an optional file attachment through SMTP over SSL on port 465, logging in
 * with the account given to the constructor. The instance is its own Authenticator: the mail
 * session built in init calls back getPasswordAuthentication whenever the server asks for a login.
 * sendMail is synchronized, so one instance sends one message at a time. It reports failure
 * through its return value and the error property.
 */
package ru.ixsarix.lib

import android.util.Log

import java.io.File
import java.security.Security
import java.util.Properties

import javax.activation.DataHandler
import javax.activation.DataSource
import javax.activation.FileDataSource
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

class MailSender(
    private val host: String,
    private val user: String,
    private val password: String) : Authenticator() {

    private fun log(msg : String) { Log.d("WearTracker.MailSender", msg) }

    private val session: Session

    init {
        val properties = Properties()
        properties["mail.smtp.host"] = host
        properties["mail.smtp.auth"] = "true"
        // The SSL socket factory on port 465 opens an encrypted connection from the start; with
        // fallback set to "false" there is no retry over a plain socket.
        properties["mail.smtp.port"] = "465"
        properties["mail.smtp.socketFactory.port"] = "465"
        properties["mail.smtp.socketFactory.class"] = "javax.net.ssl.SSLSocketFactory"
        properties["mail.smtp.socketFactory.fallback"] = "false"
        // the server's certificate must name the host
        properties["mail.smtp.ssl.checkserveridentity"] = "true"
        // Does not wait for the server's reply to QUIT when closing the connection.
        properties["mail.smtp.quitwait"] = "false"
        // A session of its own, with this instance's host and account.
        session = Session.getInstance(properties, this)
    }

    override fun getPasswordAuthentication(): PasswordAuthentication {
        return PasswordAuthentication(user, password)
    }

    /**
     * Holds the text of the most recent failure. A later successful send leaves it unchanged.
     */
    var error : String = ""
        private set

    @Synchronized
    fun sendMail(subject: String, body: String, files : Array<File>?, sender: String,
                 recipients: String): Boolean {
        log("send mail:")
        log("  from: " + sender);
        log("  to: " + recipients);
        try {
            val message = MimeMessage(session)
            message.setSender(InternetAddress(sender))
            if (recipients.indexOf(',') > 0) message.setRecipients(
                Message.RecipientType.TO, InternetAddress.parse(recipients)
            ) else message.setRecipient(
                Message.RecipientType.TO, InternetAddress(recipients)
            )
            // The body becomes the first part of a multipart message. A body starting with
            // "<html", in any letter case, is sent as text/html; anything else is sent as
            // text/plain.
            message.subject = subject


            // Create the message body part
            val _body = MimeBodyPart()

            // Fill the message
            _body.setContent(body, if (body.startsWith("<html",true)) "text/html" else "text/plain")

            // Create a multipart message for attachment
            val multipart = MimeMultipart()

            // Set text message part
            multipart.addBodyPart(_body)

            // | ----------------------------------------------------------------
            // | add attachments
            // | ----------------------------------------------------------------
            if (null != files) {
                for(file:File in files) {
                    // Files that do not exist are skipped without any error. Each file that exists
                    // becomes an attachment named after the file.
                    if (!file.exists()) continue
                    // Create an attachment part for the file
                    val _file = MimeBodyPart()
                    val source: DataSource = FileDataSource(file)
                    _file.dataHandler = DataHandler(source)
                    _file.fileName = file.name
                    multipart.addBodyPart(_file)
                }
            }

            // Send the complete message parts
            message.setContent(multipart)

            // Send message
            Transport.send(message)

            log("  -> ok")
            return true
        } catch (e: Exception) {
            // Any failure (bad address, connection or login) is caught here, so the method only
            // returns false and never throws.
            error = e.toString()
            log("  X: " + error)
            return false
        }
    }

    /**
     * Registers the provider once, when the class is first loaded, before any session is created.
     */
    companion object { init { Security.addProvider(JSSEProvider()) } }
}
