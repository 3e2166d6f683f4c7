/*
 * The main screen of a watch tracker app: a five-row scrolling menu whose first two rows show
 * tracker status and current location, and whose other rows open the sensors, settings and about
 * screens. On resume it registers a receiver for the app's broadcast messages, starts a 30-second
 * ping timer and, once the policy is confirmed and tracking is enabled, starts the service and the
 * tracker; onPause undoes the receiver and the timer. Status, place and sensor broadcasts reach
 * processBroadcast, which rewrites the shared MenuItem objects and redraws the matching row.
 * Starting the tracker passes through policy confirmation, an exact-alarm check and a permission
 * chain that picks up again from the permission result callback.
 */
package ru.ixsarix.weartracker

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableRecyclerView
import java.io.File
import java.util.Date
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.lib.BroadcastProcessor
import ru.ixsarix.lib.Platform
import ru.ixsarix.lib.toStringLocal
import ru.ixsarix.weartracker.common.FileUploader
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.TrackerConstants
import ru.ixsarix.weartracker.common.TrackerService
import ru.ixsarix.weartracker.common.sensor.LocationSensor

class MainActivity : FragmentActivity() {

    private val logTag = TrackerApp.appTag + ".Main"
    private val logger = TrackerApp.logger
    private val config = TrackerApp.config

    /**
     * Read once in onCreate; a round screen gets 16 px of padding on each side of the menu.
     */
    private var isRound = false

    /**
     * Once true it is not checked again, and it is only checked on Android 13 and later.
     */
    private var canSchedule = false
    private var blePermissionsGranted = false
    /**
     * Once true, startTracker and onClickLocation skip checkPermissions.
     */
    private var permissionsGranted = false

    /**
     * The loop in onCreate keeps the last LocationSensor found; if there is none, the location row
     * shows the not-found icon.
     */
    private var locationSensor: LocationSensor? = null

    private lateinit var mainMenuList: WearableRecyclerView
    /**
     * The list order fixes row positions: 0 is status and 1 is location, as used by onClick,
     * updateStatus and updateLocation.
     */
    private lateinit var mainMenuItems: List<MenuItem>

    private lateinit var handler: Handler
    private lateinit var timer: Timer

    /**
     * Mirrors the "started" extra of the last status broadcast; while true, startTracker returns
     * early without calling TrackerApp.startTracker.
     */
    private var isServiceStarted = false
    /**
     * Used only to log how long the permission dialog took.
     */
    private var permissionLaunchTime = 0L

    /**
     * Kept per activity instance, so a new instance uploads a crash report again.
     */
    private var crashSent = false

    /**
     * Fields are vars so the update methods change the row objects in place; the adapter holds the
     * same list, so notifyItemChanged is enough to redraw.
     */
    data class MenuItem(
        var icon: Int,
        var text: String,
        var hint: String = ""
    )

    class MainMenuListAdapter(private val menuList: List<MenuItem>,
                              val onClick: (Int) -> Unit):
        RecyclerView.Adapter<MainMenuListAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The !! makes binding fail at once if the row layout lacks one of these ids.
             */
            val icon = view.findViewById<ImageView>(R.id.item_icon)!!
            val text = view.findViewById<TextView>(R.id.item_text)!!
            val hint = view.findViewById<TextView>(R.id.item_hint)!!
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_layout, viewGroup, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val item = menuList[position]
            // An icon of 0 or less leaves the image the recycled view already shows.
            if (item.icon > 0) viewHolder.icon.setImageResource(item.icon)
            // An empty string hides the view so the row collapses instead of leaving a blank line.
            viewHolder.text.visibility = if (item.text.isNotEmpty()) View.VISIBLE else View.GONE
            viewHolder.text.text = item.text
            viewHolder.hint.visibility = if (item.hint.isNotEmpty()) View.VISIBLE else View.GONE
            viewHolder.hint.text = item.hint

            // The position is captured when bound and the listener is replaced on every bind.
            viewHolder.itemView.setOnClickListener {
                onClick(position)
            }
        }

        override fun getItemCount() = menuList.size
    }

    private fun log(msg: String) = logger.d(logTag, msg)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies to the layout inflated next.
        setTheme(R.style.Theme_AppCompat_Wear)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        log("create")

        isRound = resources.configuration.isScreenRound
        // Bound to the main looper, so every delayed task posted through it runs on the UI thread.
        handler = Handler(mainLooper)

        for (s in TrackerApp.sensors) {
            if (s is LocationSensor) locationSensor = s
        }

        // Rows 0 and 1 start as placeholders until a status broadcast or updateLocation fills them
        // in.
        mainMenuItems = listOf(
            MenuItem(R.drawable.online_gray, resources.getString(R.string.off)),
            MenuItem(R.drawable.not_found, resources.getString(R.string.location_empty)),
            MenuItem(ru.ixsarix.weartracker.common.R.drawable.sensor_blue_64, resources.getString(R.string.sensors)),
            MenuItem(R.drawable.settings_64, resources.getString(R.string.settings)),
            MenuItem(R.drawable.about_48, resources.getString(R.string.pref_about))
        )

        mainMenuList = findViewById(R.id.main_menu_list)
        mainMenuList.apply {
            val pad = if (isRound) 16 else 0
            setPadding(pad, pad, pad, pad)

            setHasFixedSize(false)
            // Lets the first and last rows scroll to the centre of a round screen.
            isEdgeItemsCenteringEnabled = true
            layoutManager = LinearLayoutManager(this@MainActivity).apply {
                isSmoothScrollbarEnabled = true
            }
            adapter = MainMenuListAdapter(mainMenuItems) { i -> onClick(i) }
            requestFocus()
        }
    }

    /**
     * Shows the dialog after one second; only OK sets the flag and starts the tracker, so if it is
     * dismissed the policy stays unconfirmed and the next resume asks again.
     */
    private fun confirmPolicy() {
        handler.postDelayed({
            WearDialog(this)
                .setHead(R.string.policy_head)
                .setText(R.string.policy_text)
                .setQuestion(R.string.enable_it)
                .setOkButton({
                    log("policy confirm")
                    config.isPolicyConfirmed = true
                    startTracker()
                })
                .show()
        }, 1000)
    }

    override fun onResume() {
        super.onResume()

        log("resume [${intent.action}]")

        // When started with this action the screen replies through setResult: "result" is true if
        // tracking is on, otherwise false with an "error" text; the event text is only logged.
        if (intent.action == "WearTrackerSosAction") {
            val out = Intent("WearTrackerSosAction")

            log("make SOS message")
            if (config.isTrackingEnabled) {
                val eventText = intent.getStringExtra("event")
                log("  -> ${eventText ?: "SOS"}")
                out.putExtra("result", true)
            }
            else {
                log("  -> tracker disabled")
                out.putExtra("result", false)
                out.putExtra("error", "Tracker is not enabled")
            }

            // RESULT_OK is returned in both cases, so the caller must read the "result" extra.
            setResult(RESULT_OK, out)
            finish()
            return // the screen only answers the SOS action
        }

        val filter = IntentFilter("WearTracker Broadcast Message")
        // Android 13 and later require the export flag; not exported means only broadcasts from
        // this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(broadcastReceiver, filter)

        if (config.isPolicyConfirmed) {
            if (config.isTrackingEnabled) {
                // TrackerService.isStarted decides here, while the delayed check below uses
                // WearService.isStarted().
                if (config.isServiceEnabled && !TrackerService.isStarted) {
                    log("try to start service")
                    TrackerApp.startService()
                }
                // The tracker starts one second after the service start request.
                handler.postDelayed( { startTracker() }, 1000)
            }

            handler.postDelayed( { TrackerApp.statusTracker() }, 2000)

            // The flag is cleared before the dialog shows, so the battery prompt appears only once
            // even if it is dismissed.
            if (config.isFirstLaunch) {
                config.isFirstLaunch = false
                WearDialog(this)
                    .setHead(R.string.battery_title)
                    .setText(R.string.battery_policy)
                    .setOkButton({
                        Platform.runBatterySaverSettings(this, packageName, "Wear Tracker")
                    })
                    .show()
            }
        } else {
            confirmPolicy()
        }

        // One ping now, then one every 30 seconds; fixedRateTimer runs the pings on its own
        // thread, not the UI thread.
        TrackerApp.pingTracker()

        timer = fixedRateTimer(name = "tracker.main", initialDelay = 30_000, period = 30_000) {
            TrackerApp.pingTracker()
        }

        updateLocation()

        val dir = TrackerApp.crashDir
        // listFiles returns null when the directory is missing or unreadable, which the check
        // below treats like an empty folder.
        val files: Array<out File>? = dir.listFiles()

        // the first crash report is uploaded once, later ones are only removed
        if (files != null && files.isNotEmpty()) {
            if (crashSent) {
                handler.postDelayed( {
                    deleteFiles(files)
                } , 5000)
            } else {
                log("upload crash files ...")
                val file = files.first()
                // Only the first file is uploaded, and every file is deleted right after the
                // upload call returns.
                FileUploader.uploadFile(this, file)
                deleteFiles(files)
                crashSent = true
            }

        }

        // A second service check one second after resume, based on WearService rather than
        // TrackerService.
        handler.postDelayed( {
            if (config.isServiceEnabled && !WearService.isStarted()) {
                log("service enabled -> try to start")
                TrackerApp.startService()
            }
        }, 1000)
    }

    /**
     * Each delete result is only logged; a file that fails to delete stays and is handled again on
     * the next resume.
     */
    private fun deleteFiles(files: Array<out File>) {
        log("delete files ...")
        for (file in files) {
            val deleted = file.delete()
            log("  ${file} -> $deleted")
        }
    }

    override fun onPause() {
        super.onPause()
        log("pause")
        // Paired with the registration and timer in onResume. A fresh Timer is created on each
        // resume, because a cancelled one cannot be reused. A screen that only answered the SOS
        // action has neither.
        if (!::timer.isInitialized) return
        unregisterReceiver(broadcastReceiver)
        timer.cancel()
    }

    /**
     * Toggles tracking; for example, tracking on gives tracking = false, the log reads "true ->
     * false", and stopTracker runs.
     */
    private fun onClickOnline() {
        log("click online")

        if (config.isPolicyConfirmed) {
            val tracking = !config.isTrackingEnabled
            log("  -> set tracking enabled: ${! tracking} -> $tracking")
            config.isTrackingEnabled = tracking

            if (tracking) startTracker()
            else stopTracker()
        } else {
            log("  -> require confirm policy")
            WearDialog(this)
                .setHead(R.string.privacy_policy)
                .setText(R.string.policy_need)
                .setQuestion(R.string.enable_it)
                .setOkButton({ confirmPolicy() })
                .show()
        }
    }

    /**
     * Only asks for missing permissions; if they are already granted the click does nothing else.
     */
    private fun onClickLocation() {
        if (!permissionsGranted) {
            permissionsGranted = checkPermissions(TrackerConstants.wearPermissions)
        }
    }

    /**
     * Positions follow the mainMenuItems order; the settings screen goes through settingsResult so
     * changed keys come back to this screen.
     */
    private fun onClick(position: Int) {
        log("click: $position")

        when (position) {
            0 -> onClickOnline()
            1 -> onClickLocation()

            2 -> startActivity(
                Intent(this, SensorsActivity::class.java))

            3 -> settingsResult.launch(
                Intent(this, SettingsActivity::class.java))

            4 -> startActivity(
                Intent(this, AboutActivity::class.java))
        }
    }

    /**
     * Returns true when the tracker was started or is already running, and false when the policy
     * or a permission blocks it.
     */
    private fun startTracker(): Boolean {
        log("start tracker ...")

        if (! config.isPolicyConfirmed) {
            log("  x: no policy confirmed")
            return false
        }

        if (! permissionsGranted) {
            permissionsGranted = checkPermissions(TrackerConstants.wearPermissions)
        }

        if (! permissionsGranted) {
            log("  x: no permissions")
            return false
        }

        // Only a warning; an empty SMS white list does not stop the start.
        if (config.isSmsEnabled && config.smsWhiteList.isEmpty())
            log("  w: white list is empty")

        if (isServiceStarted) {
            log("  -> already started")
            return true
        }

        log("  -> starting")
        TrackerApp.startTracker()
        return true
    }

    private fun stopTracker() {
        log("stop tracker")
        TrackerApp.stopTracker()
    }

    /**
     * Returns true only when every permission in the list is granted; false means a dialog or
     * request is now open, and permissionResult calls startTracker again when a request ends with
     * everything granted.
     */
    private fun checkPermissions(permissions: Array<String>): Boolean {
        if (!config.isPolicyConfirmed) return false

        // Exact-alarm scheduling is checked only on Android 13 and later; without it the user is
        // sent to the system settings and no permission is requested.
        if (!canSchedule && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val app = application as WearApp
            canSchedule = app.canSchedule()
            log("canSchedule: $canSchedule")

            if (!canSchedule) {
                WearDialog(this)
                    .setHead(R.string.alarm_head)
                    .setText(R.string.alarm_text)
                    .setOkButton({
                        val intent = Intent()
                        // The standard settings action for letting an app schedule exact alarms.
                        intent.action = "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"
                        startActivity(intent)
                    })
                    .show()

                return false
            }
        }

        val request = ArrayList<String>()

        // permissions are requested one at a time
        log("check permissions:")
        for (permission in permissions) {
            val granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            log("  $permission -> $granted")

            if (! granted) {
                log("  not granted: $permission")
                request.add(permission)
                // Stops at the first missing one, so at most one permission is requested per call.
                break
            }
        }

        if (request.isEmpty()) {
            log("  -> all granted")
            return true
        }

        log("request permission: ${request.joinToString(",")}")
        permissionLaunchTime = System.currentTimeMillis()
        permissionResult.launch(request.toTypedArray())

        return false
    }

    /**
     * Chooses the status row's icon and text by priority: disabled, then sleep, then online, then
     * request status.
     */
    private fun updateStatus(isStarted: Boolean, online: Boolean, sleep: Boolean, sleepUntil: Long,
                             requestStatus: Int, lastRequest: Long) {

        log("update status: started=$isStarted online=$online sleep=$sleep until=$sleepUntil req=$requestStatus[$lastRequest]")

        // Example: tracking on, not sleeping, offline, started with requestStatus 2 gives the red
        // icon; requestStatus -1 (missing extra) gives gray.
        val icon = if (!config.isTrackingEnabled) R.drawable.online_gray else
            if (sleep) R.drawable.online_blue else
                if (online) R.drawable.online_green else
                    if (isStarted && requestStatus > 0) R.drawable.online_red else R.drawable.online_gray

        // The hint holds the sleep end time when sleeping, the last request time when online, and
        // is empty otherwise.
        val (hint, hintText) = if (!config.isTrackingEnabled) R.string.off to "" else
            if (sleep) R.string.sleep to Date(sleepUntil).toStringLocal() else
                if (online) R.string.online to Date(lastRequest).toStringLocal() else
                    when (requestStatus) {
                        1 -> R.string.server_unavailable to ""
                        2 -> R.string.url_not_found to ""
                        3 -> R.string.id_not_found to ""
                        9 -> R.string.server_error to ""
                        else -> R.string.offline to ""
                    }

        val item = mainMenuItems[0]
        item.icon = icon
        item.text = resources.getString(hint)
        item.hint = hintText

        mainMenuList.adapter?.notifyItemChanged(0)
    }

    /**
     * A known place takes priority over the GPS fix; otherwise the row shows the sensor's fix, or
     * the not-found icon when there is no sensor or location yet.
     */
    private fun updateLocation() {
        val icon: Int
        var text: String
        var time = ""

        val inPlace = TrackerApp.tracker.inPlace

        if (inPlace != null) {
            icon = R.drawable.home_blue_bold
            text = inPlace.name
            // A place has no timestamp of its own, so the hint shows the current time.
            time = Date().toStringLocal()
        } else {
            text = resources.getString(R.string.off)

            val s = locationSensor
            val loc = s?.location
            if (s != null && loc != null) {
                // Accuracy below 100 picks the accurate icon; 100 or more picks the rough one.
                icon = if (loc.accuracy < 100f) R.drawable.location_accurate else R.drawable.location_rough
                text = s.toString()
                time = Date(s.updateTime).toStringLocal()
            } else {
                icon = R.drawable.not_found
            }
        }
        val item = mainMenuItems[1]
        item.icon = icon
        item.text = text
        item.hint = time

        mainMenuList.adapter?.notifyItemChanged(1)
    }

    /**
     * Created when the activity is constructed, so the same receiver is registered in onResume and
     * unregistered in onPause.
     */
    private val broadcastReceiver = BroadcastProcessor {
        processBroadcast(it)
    }

    internal fun processBroadcast(intent: Intent) {
        // Ignores any intent with a different action, even though the filter already matches only
        // this one.
        if (intent.action != "WearTracker Broadcast Message") return

        val message = intent.getStringExtra("msg")
        val text = intent.getStringExtra("txt")

        log("$message $text")

        when (message) {
            ":sensor" -> {
                val type = intent.getIntExtra("type", -1)
                // Only updates for the location sensor redraw the row; other sensor types are
                // ignored.
                if (locationSensor != null && type == locationSensor!!.type)
                    updateLocation()
            }

            ":permissions" -> {
                // The permission list comes from the sender; this path does not call startTracker,
                // and only a fully granted result does.
                val need = intent.getStringArrayExtra("need")
                if (need != null) {
                    log("  -> request $text")
                    checkPermissions(need)
                } else {
                    log("  -> permissions list is null")
                }
            }

            ":status" -> {
                isServiceStarted = intent.getBooleanExtra("started", false)
                val online = intent.getBooleanExtra("online", false)
                // A missing requestStatus defaults to -1, which updateStatus shows as offline.
                val requestStatus = intent.getIntExtra("requestStatus", -1)
                val lastRequest = intent.getLongExtra("lastRequest", 0)
                val sleep = intent.getBooleanExtra("sleep", false)
                val sleepUntil = intent.getLongExtra("sleepUntil", 0)

                updateStatus(isServiceStarted, online, sleep, sleepUntil, requestStatus, lastRequest)
            }

            ":place" -> updateLocation()

            ":call" -> {
                // A missing "cid" yields an empty number; the tel: URI is decoded ("%2B" is '+') and
                // its "tel:" prefix stripped for display.
                val cid = intent.getStringExtra("cid") ?: ""
                val to = Uri.decode(cid).replace("tel:", "")
                val toastText = resources.getString(ru.ixsarix.weartracker.common.R.string.call_info, to, text)
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Registered while the activity is built, as the result API requires before the activity is
     * started.
     */
    private val settingsResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
            log("settings result: ${result.resultCode}")
            if (result.resultCode == RESULT_OK) {
                // "modified" is a comma-separated list of changed preference keys; an empty or
                // missing list skips all the steps below.
                val modified = result.data?.getStringExtra("modified") ?: ""
                if (modified.isNotEmpty()) {
                    log("pref modified: $modified")
                    TrackerApp.refreshTracker()

                    // The two checks bring the running service in line with the new enabled
                    // setting: start it if enabled and stopped, stop it if disabled and running.
                    if (config.isServiceEnabled && !WearService.isStarted()) {
                        log("service enabled -> try to start")
                        TrackerApp.startService()
                    }

                    if (!config.isServiceEnabled && WearService.isStarted()) {
                        log("service disabled -> try to stop")
                        TrackerApp.stopService()
                    }

                    val keys = mutableMapOf<String, String>()
                    // Only keys accepted by isWearMsgSyncKey are sent, each with its current
                    // config value; nothing is sent if none match.
                    for (k in modified.split(",")) {
                        if (TrackerApp.isWearMsgSyncKey(k))
                            keys[k] = config.getValue(k)
                    }
                    if (keys.isNotEmpty())
                        TrackerApp.syncConfigWithWearMsg(keys)
                }
            }
    }

    /**
     * Registered while the activity is built; the callback logs the time since
     * permissionLaunchTime was set and counts granted entries.
     */
    private val permissionResult = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { result ->
            log("permission request results: [" +
                    (System.currentTimeMillis() - permissionLaunchTime)
                        .toDuration(DurationUnit.MILLISECONDS) + "]")

            var ok = 0
            for ((k, v) in result) {
                log("  $k -> $v")
                if (v) ok++
            }
            // Only the permissions from the last request are in the result, and that is a single
            // permission: startTracker checks them all and asks for the next missing one. An
            // interrupted request has an empty result.
            if (result.isNotEmpty() && ok == result.size) {
                log("  -> all granted")
                startTracker()
            }
    }
}
