/*
 * Edits a single string preference described by the starting Intent, whose extras give the icon,
 * title, config key, default and an optional string-array resource of choices. The current value
 * is the stored config value, or the default when nothing is stored. Tapping the value cycles
 * through the choices. OK writes the chosen option to config and returns the key, old value, new
 * value and extra as the activity result. Without a key the screen only shows a notice, and OK
 * just closes it.
 */
package ru.ixsarix.weartracker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import ru.ixsarix.weartracker.common.TrackerApp

class PrefActivity : ComponentActivity() {

    private val logTag = TrackerApp.appTag + ".Pref"
    private val logger = TrackerApp.logger

    private lateinit var prefIcon: ImageView
    private lateinit var prefTitle: TextView
    private lateinit var prefValue: TextView

    private val config = TrackerApp.config

	private var prefKey: String = ""
    private var prefType: Int = 0

    private var value: String = ""
    private var ext: String = ""

    private var displayValue: String = ""
    private var extValue: String = ""

    /**
     * Stays -1 when there is no lookup array, so taps on the value do nothing. Otherwise it is the
     * index of the entry currently shown.
     */
    private var lookupIndex: Int = -1
    private var lookup: Array<String> = arrayOf()

    private fun log(msg: String) { logger.d(logTag, msg) }

    /**
     * Splits an "option|extra|display" entry. "a|b|c" gives (a, b, c). "a||" gives (a, "", a),
     * because an empty display falls back to the option. "a" with no bar gives (a, a, a), since
     * substringAfter returns the whole string when the delimiter is missing.
     */
    private fun parseLook(look: String) =
        Triple(look.substringBefore("|").trim(),
               look.substringAfter("|").substringBefore("|").trim(),
               look.substringAfterLast("|").trim()
            .let { if (it.isNotEmpty() ) it else look.substringBefore("|").trim() })

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
        log("create")
		setContentView(R.layout.activity_pref)

        prefIcon = findViewById(R.id.pref_icon)
		prefTitle = findViewById(R.id.pref_title)
		prefValue = findViewById(R.id.pref_value)

        with(intent.getIntExtra("icon", 0)) {
            if (this == 0) prefIcon.visibility = View.GONE
            else prefIcon.setImageResource(this)
        }
        prefTitle.text = intent.getStringExtra("title") ?: ""

        prefKey = intent.getStringExtra("key") ?: ""
        log("key: $prefKey")

        if (prefKey.isNotEmpty()) {
            // A stored empty string counts as unset, so the default extra is used in that case
            // too.
            value = (intent.getStringExtra("default") ?: "").let {
                val stored = config.getValue(prefKey)
                if (stored.isEmpty() ) it
                else stored
            }

            prefType = intent.getIntExtra("type", 0)
            intent.getIntExtra("lookup", 0)
                .takeIf { it > 0 }
                ?.let { lookup = resources.getStringArray(it) }

            var selected = value // if lookup is empty
            displayValue = selected

            if (lookup.isNotEmpty()) {
                lookupIndex = 0
                // There is no break, so if several entries share the option, the last one decides
                // both the index and the label.
                lookup.forEachIndexed { i, look ->
                    val (option, extra, display) = parseLook(look)
                    if (option == value) {
                        lookupIndex = i
                        selected = display
                    }
                }
            }

            // With nothing stored and no default, the first entry is preselected and its option is
            // put in displayValue. It then differs from the empty value, so OK saves it even
            // without a tap.
            if (value.isEmpty() && lookup.isNotEmpty()) {
                val (option, extra, display) = parseLook(lookup.first())
                displayValue = option
                extValue = extra
                lookupIndex = 0
                selected = display
            }

            prefValue.text = selected

        } else {
            log("  -> key is empty")
            prefValue.text = resources.getText(R.string.pref_no_key)
        }
	}

	override fun onResume() {
		super.onResume()
		log("resume")
	}

	fun onClick(v: View) {
		when(v.id) {

            R.id.pref_value -> {
                // ----------------------------------------------- pref value
                if (lookupIndex >= 0) {
                    // Wraps around, so with three entries index 2 goes back to 0.
                    lookupIndex = if (lookupIndex < lookup.lastIndex) lookupIndex + 1 else 0
                    val (option, extra, display) = parseLook(lookup[lookupIndex])
                    displayValue = option
                    extValue = extra
                    prefValue.text = display
                }
            }

			// ----------------------------------------------------------- buttons
			R.id.ok_button -> {
				// --------------------------------------------------------- ok
                log("click: ok")
                // A result is set only when something changed. Otherwise finish() leaves the
                // caller with the default canceled result.
                if ((displayValue != value || extValue != ext)
                    && prefKey.isNotEmpty()) {
                    log("value of [$prefKey] changed: $value -> $displayValue")
                    config.putValue(prefKey, displayValue)
                    val result = Intent()
                    result.putExtra("key", prefKey)
                    result.putExtra("old", value)
                    result.putExtra("new", displayValue)
                    result.putExtra("ext", extValue)
                    setResult(Activity.RESULT_OK, result)
                }
				finish()
			}

			R.id.cancel_button -> {
				// ------------------------------------------------------ cancel
                log("click: cancel")
				finish()
			}
		}
	}

}
