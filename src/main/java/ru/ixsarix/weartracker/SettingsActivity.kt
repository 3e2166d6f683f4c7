/*
 * Shows a watch settings screen as a scrollable list of rows and routes each tap to an editor, a
 * system screen or a band action. onCreate builds a fixed list of MenuItem rows, some tied to a
 * config key, and binds them to SettingsListAdapter. onResume and updateValue turn raw config
 * values into display labels and write them into the rows. onClick either opens PrefActivity for a
 * keyed row or runs the row's own action. Editor results come back through prefResult, which
 * refreshes the row and records the key; the Save row then returns those keys to the caller and
 * finishes.
 */
package ru.ixsarix.weartracker

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableRecyclerView
import ru.ixsarix.lib.Platform
import ru.ixsarix.lib.toVisibility
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.TrackerConfig
import ru.ixsarix.weartracker.common.TrackerConstants
import ru.ixsarix.weartracker.common.band.BandServer

class SettingsActivity : ComponentActivity() {

    /**
     * onClick switches on these actions. BlockCalls and BandSetup have no row in the list built in
     * onCreate, so updateValue and bandServerStateCallback find no match for them.
     */
    enum class MenuAction {
        DeviceId,
        QrCode,
        Service,
        Places,
        Continuously,
        Period,
        Server,
        BlockCalls,
        SmsEnabled,
        Permissions,
        Alarms,
        Battery,
        Save,
        BandSetup
    }

    /**
     * An empty key means the row opens no editor and updateValue never targets it. text is var
     * because updateValue and bandServerStateCallback rewrite it in place, then call
     * notifyItemChanged.
     */
    data class MenuItem(
        val action: MenuAction,
        val key: String,
        val icon: Int,
        var text: String,
        val hint: String = ""
    )

    /**
     * Keeps the caller's list by reference, so in-place edits to MenuItem.text appear once the row
     * is notified.
     */
    class SettingsListAdapter(
        private val settingsList: List<MenuItem>,
        val onClick: (MenuAction) -> Unit
    ) : RecyclerView.Adapter<SettingsListAdapter.ViewHolder>() {
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.item_icon)
            val text: TextView = view.findViewById(R.id.item_text)
            val hint: TextView = view.findViewById(R.id.item_hint)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_layout, viewGroup, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val setting = settingsList[position]

            // Zero means no icon, so setImageResource is skipped.
            if (setting.icon > 0) {
                viewHolder.icon.setImageResource(setting.icon)
            }
            // Keyed rows start with empty text and show only their hint until updateValue fills
            // them in.
            viewHolder.text.visibility = View.GONE.takeIf { setting.text.isEmpty() } ?: View.VISIBLE
            viewHolder.text.text = setting.text
            viewHolder.hint.visibility = setting.hint.isNotEmpty().toVisibility()
            viewHolder.hint.text = setting.hint
            // The listener passes the row's action, not its position; onClick looks the row up
            // again by action.
            viewHolder.itemView.setOnClickListener { onClick(setting.action) }
        }

        override fun getItemCount() = settingsList.size
    }

    private lateinit var settingsList: WearableRecyclerView
    private lateinit var settingsItems: List<MenuItem>
    private val config = TrackerApp.config
    /**
     * Keys changed through PrefActivity during this activity's lifetime, without duplicates, in
     * first-change order; the Save row reports them.
     */
    private val modifiedKeys = mutableListOf<String>()
    private val logTag = "${TrackerApp.appTag}.Settings"
    private fun log(msg: String) = TrackerApp.logger.i(logTag, msg)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("create")
        setContentView(R.layout.activity_settings)

        settingsList = findViewById(R.id.settings_list)

        log("check permissions")
        // The fold checks every permission rather than stopping at the first refusal, so each
        // missing one is logged. The result is true only if all are granted, and true for an empty
        // list.
        val allGranted = TrackerConstants.allPermissions.fold(true) { all, p ->
            (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED).let { granted ->
                if (!granted)
                    log("  x: $p")
                all && granted
            }
        }
        log("  all granted: $allGranted")

        // The answer only sets the Alarms row's Yes/No hint once here; onResume does not refresh
        // it.
        val alarmsGranted = (application as WearApp).canSchedule()
        val menuItems = arrayOf(
            MenuItem(MenuAction.DeviceId, "device_id", R.drawable.barcode_blue, "", getString(R.string.pref_device_id)),
            MenuItem(MenuAction.QrCode, "", R.drawable.qr_code_blue, resources.getString(R.string.pref_qr_code)),
            MenuItem(MenuAction.Service, "service_enabled", R.drawable.service_blue, "", getString(R.string.pref_enable_service)),
            MenuItem(MenuAction.Places, "use_places", R.drawable.home_blue, "", getString(R.string.pref_use_places)),
            MenuItem(MenuAction.Continuously, "continuously_tracking", R.drawable.infinite_blue, "", getString(R.string.pref_continuous_tracking)),
            MenuItem(MenuAction.Period, "tracking_period", R.drawable.clock_blue, "", getString(R.string.pref_tracking_period)),
            MenuItem(MenuAction.Server, "tracking_server", R.drawable.cloud_blue, "", getString(R.string.pref_tracking_server)),
            MenuItem(MenuAction.SmsEnabled, "is_sms_enabled", R.drawable.sms_command_blue, "", getString(R.string.pref_sms_commands)),
            MenuItem(
                MenuAction.Permissions, "", R.drawable.policy_blue, getString(R.string.pref_permissions),
                getString(if (allGranted) R.string.pref_permissions_all else R.string.pref_permissions_not_all)
            ),
            MenuItem(
                MenuAction.Alarms, "", R.drawable.alarm_blue, getString(R.string.pref_alarms),
                getString(if (alarmsGranted) R.string.yes_action else R.string.no_action)
            ),
            MenuItem(MenuAction.Battery, "", R.drawable.battery_saver_blue, getString(R.string.battery_title), ""),
            MenuItem(MenuAction.Save, "", R.drawable.check_blue, getString(R.string.pref_close))
        )
        settingsItems = menuItems.toMutableList()

        // Round screens get 16 px of padding on every side so edge rows are not clipped by the
        // bezel.
        val pad = if (resources.configuration.isScreenRound) 16 else 0
        settingsList.setPadding(pad, pad, pad, pad)
        settingsList.setHasFixedSize(false)
        settingsList.isEdgeItemsCenteringEnabled = true
        settingsList.layoutManager = LinearLayoutManager(this)
        settingsList.adapter = SettingsListAdapter(settingsItems) { onClick(it) }
        settingsList.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        log("resume")
        // Each keyed row is re-read from config on every resume. Keys with no row, such as
        // block_incoming_calls, make updateValue return at once.
        updateValue("device_id")
        updateValue("service_enabled")
        updateValue("use_places")
        updateValue("continuously_tracking")
        updateValue("tracking_server")
        updateValue("tracking_period")
        updateValue("block_incoming_calls")
        updateValue("is_sms_enabled")
    }

    override fun onPause() {
        super.onPause()
        log("pause")
    }

    override fun onDestroy() {
        super.onDestroy()
        log("destroy")
    }

    @Suppress("UNUSED")
    private fun bandServerStateCallback(state: BandServer.State) {
        log("band server state: $state")
        for ((index, item) in settingsItems.withIndex()) {
            if (item.action == MenuAction.BandSetup) {
                item.text = state.toString()
                settingsList.adapter?.notifyItemChanged(index)
            }
        }
    }

    // Array entries have the form "value|label"; returns the label for value, or value itself
    private fun getLabel(id: Int, value: String): String {
        // For an entry "true|Yes" and value "true" the result is "Yes". All entries are scanned,
        // so a later match wins. An entry with nothing after its last "|" keeps the value as it
        // was. An entry without "|" yields itself as both value and label.
        var label = value
        for (e in resources.getStringArray(id)) {
            if (e.substringBefore("|").trim() == value) {
                val l = e.substringAfterLast("|").trim()
                if (l.isNotEmpty())
                    label = l
            }
        }
        return label
    }

    /**
     * A non-empty value, as passed from prefResult, is shown as given. An empty one is read from
     * config; if that read throws, it is logged and the empty value falls through to the per-key
     * defaults below.
     */
    private fun updateValue(key: String, value: String = "", ext: String = "") {
        val index = settingsItems.indexOfFirst { it.key == key }
        if (index < 0)
            return

        var actualValue = value
        try {
            if (actualValue.isEmpty())
                actualValue = config.getValue(key)
        } catch (ex: Exception) {
            log("X: ${ex.message} [key=$key]")
        }

        // Boolean keys default to "false" and are mapped through the yes/no array. Period and
        // server fall back to TrackerConfig defaults before their own arrays are applied.
        // device_id is cut to its first four characters, so "A1B2C3" shows as "A1B2".
        when (key) {
            "block_incoming_calls" -> {
                actualValue = getLabel(R.array.pref_yes_no_values, actualValue.ifEmpty { "false" })
            }

            "is_sms_enabled" -> {
                actualValue = getLabel(R.array.pref_yes_no_values, actualValue.ifEmpty { "false" })
            }

            "use_places" -> {
                actualValue = getLabel(R.array.pref_yes_no_values, actualValue.ifEmpty { "false" })
            }

            "continuously_tracking" -> {
                actualValue = getLabel(R.array.pref_yes_no_values, actualValue.ifEmpty { "false" })
            }

            "tracking_period" -> {
                actualValue = actualValue.ifEmpty { TrackerConfig.DEFAULT_TRACKING_PERIOD.toString() }
                actualValue = getLabel(R.array.pref_tracking_periods, actualValue)
            }

            "tracking_server" -> {
                actualValue = actualValue.ifEmpty { TrackerConfig.DEFAULT_TRACKING_SERVER }
                actualValue = getLabel(R.array.pref_tracking_servers, actualValue)
            }

            "service_enabled" -> {
                actualValue = getLabel(R.array.pref_yes_no_values, actualValue.ifEmpty { "false" })
            }

            "device_id" -> {
                if (actualValue.length > 4)
                    actualValue = actualValue.substring(0, 4)
            }
        }

        // Logs both the incoming value and the text actually shown, which differ after a config
        // read or a label lookup.
        log("update $key -> $value($actualValue) [$ext]")
        settingsItems[index].text = actualValue
        settingsList.adapter?.notifyItemChanged(index)
    }

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires. Results other than RESULT_OK leave the row and
     * modifiedKeys untouched.
     */
    private val prefResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            log("pref modified")
            it.data?.let { data ->
                val key = data.getStringExtra("key")
                val oldValue = data.getStringExtra("old")
                val newValue = data.getStringExtra("new")
                val ext = data.getStringExtra("ext") ?: ""
                // key and new are required; a missing old value only affects the log line.
                if (key == null || newValue == null)
                    return@let

                log("  $key: $oldValue -> $newValue ${if (ext.isNotEmpty()) "[$ext]" else ""}")
                updateValue(key, newValue, ext)
                // The membership check keeps each key once, so Save reports a key edited twice
                // only once.
                if (key !in modifiedKeys) {
                    modifiedKeys.add(key)
                }
            }
        }
    }

    private fun onClick(action: MenuAction) {
        log("click: $action")
        val setting = settingsItems.firstOrNull { it.action == action }
        if (setting == null) {
            log("  x: menu item not found [$action]")
            return
        }

        // These defaults (type 2, lookup 0, default "false") stay in force for Period, BlockCalls
        // and SmsEnabled. PrefActivity interprets type, lookup and default from the extras.
        var key: String = setting.key
        var icon: Int = setting.icon
        var hint: String = setting.hint
        var type: Int = 2
        var lookup = 0
        var default: String = "false"

        when (action) {
            MenuAction.Service, MenuAction.Places, MenuAction.Continuously -> {
                type = 1
                lookup = R.array.pref_yes_no_values
            }

            MenuAction.DeviceId -> {
                type = 0
                default = ""
            }

            MenuAction.Period -> {
                default = TrackerConfig.DEFAULT_TRACKING_PERIOD.toString()
                lookup = R.array.pref_tracking_periods
            }

            MenuAction.Server -> {
                type = 1
                default = TrackerConfig.DEFAULT_TRACKING_SERVER
                lookup = R.array.pref_tracking_servers
            }

            MenuAction.BlockCalls, MenuAction.SmsEnabled -> {
                lookup = R.array.pref_yes_no_values
            }

            // Every branch with an empty key, including this one, runs its side effect and then
            // skips the PrefActivity launch at the end.
            MenuAction.Permissions -> {
                type = 0
                default = ""
                Platform.runApplicationSettings(this, packageName)
            }

            MenuAction.Alarms -> {
                type = 0
                default = ""
                // Below Android 13 this branch starts nothing, so the tap has no visible effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                    startActivity(intent)
                }
            }

            MenuAction.Battery -> {
                type = 0
                default = ""
                Platform.runBatterySaverSettings(this, packageName, "Wear Tracker")
            }

            MenuAction.Save -> {
                type = 0
                default = ""

                // Only changes set a result; with none, the caller gets the default
                // RESULT_CANCELED. For example, editing service_enabled and then tracking_period
                // returns "service_enabled,tracking_period".
                if (modifiedKeys.isNotEmpty()) {
                    val modifiedKeysStr = modifiedKeys.joinToString(",")
                    log("modified: $modifiedKeysStr")
                    val intent = Intent()
                    intent.putExtra("modified", modifiedKeysStr)
                    setResult(RESULT_OK, intent)
                }

                finish()
            }

            MenuAction.QrCode -> {
                type = 0
                default = ""
                startActivity(Intent(this, QrActivity::class.java))
            }

            MenuAction.BandSetup -> {
                type = 0
                default = ""
                // The band action toggles: a server in Setup is cancelled; otherwise setup is
                // attempted, and the toast reflects what setup() returns.
                val server = TrackerApp.bandServer
                if (server == null) {
                    Toast.makeText(this, R.string.band_server_not_started, Toast.LENGTH_LONG).show()
                } else if (server.getState() == BandServer.State.Setup) {
                    server.cancel()
                    Toast.makeText(this, R.string.band_server_stopped, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this, if (server.setup()) R.string.band_setup_started else R.string.band_server_not_started,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            else -> {
                type = 0
                default = ""
                log("  x: unknown action [$action]")
            }
        }

        // Only keyed rows reach this launch. For example, the Server row sends type 1, the servers
        // array as lookup and TrackerConfig.DEFAULT_TRACKING_SERVER as default. The icon and hint
        // carry over to the editor as its icon and title.
        if (key.isNotEmpty()) {
            val intent = Intent(this, PrefActivity::class.java)
                .putExtra("key", key)
                .putExtra("type", type)
                .putExtra("lookup", lookup)
                .putExtra("default", default)
                .putExtra("icon", icon)
                .putExtra("title", hint)

            prefResult.launch(intent)
        }
    }
}
