/*
 * Shows the app name and version name, lets the user send a message with a file produced by the
 * logger through a system share chooser, and closes on the back button.
 */
package ru.ixsarix.weartracker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import ru.ixsarix.lib.makeSendIntent
import ru.ixsarix.weartracker.common.TrackerLogger

class AboutActivity: Activity() {
    private val logger = TrackerLogger("About")

    private lateinit var aboutText: TextView
    private lateinit var backButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.i("create")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        aboutText = findViewById(R.id.about_text)
        // Name and version sit on separate lines of one view, so a tap on either line starts the
        // send flow.
        aboutText.text = "${this.resources.getText(R.string.app_name)}\n${BuildConfig.VERSION_NAME}"
        aboutText.setOnClickListener {
            logger.i("click: write to author")
            // zip() is called on every tap, before the chooser opens, and its result is the only
            // attachment passed to makeSendIntent.
            val file = logger.logger.zip()
            startActivity(Intent.createChooser(
                makeSendIntent(this, getString(R.string.send_subject),
                    arrayOf(getString(R.string.send_email)),
                    arrayOf(getString(R.string.send_text, BuildConfig.VERSION_NAME)), arrayOf(file)),
                getString(R.string.send_chooser_title)))
        }
        backButton = findViewById(R.id.back_button)
        backButton.setOnClickListener {
            finish()
        }
    }

}
