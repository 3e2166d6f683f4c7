/*
 * Hosts the app's navigation screens and listens for watch events from the tracker model. Watch
 * messages are dispatched by path into the shared HomeViewModel, or they open the config and
 * places screens. startTracker runs a chain of checks: policy, enabled flag, lock, exact-alarm and
 * runtime permissions, then device id. Each permission or config result schedules another start
 * attempt after one second. onResume and onPause are paired: a resume registers the listener,
 * receiver and timer, and the matching pause tears them down. The presence and SOS intent actions
 * skip that setup, reply with a result and finish.
 */
package ru.ixsarix.weartracker.ui.main

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import core.AppConstants
import home.HomeViewModel
import home.MainTimerTask
import home.PrefResult
import home.SensorItem
import java.io.File
import java.util.Random
import java.util.Timer
import kotlin.concurrent.thread
import receiver.ReceiverHolder
import ru.ixsarix.weartracker.MobileApp
import ru.ixsarix.weartracker.R
import ru.ixsarix.weartracker.ui.bands.BandsActivity
import ru.ixsarix.weartracker.ui.places.PlacesActivity
import sensor.SensorInfo
import watch.ModelHolder
import watch.TrackerListener

/**
 * The activity only receives watch callbacks between onResume, which adds it to the tracker's
 * listeners, and onPause, which removes it.
 */
class MainActivity: AppCompatActivity(), TrackerListener {

        private val logTag = "WearTracker.Main"
        private val logger = AppConstants.logger
        private val prefs = AppConstants.prefs
        /**
         * Set from the application in onCreate; every use is null-safe, so a missing model just
         * skips watch work.
         */
        private var tracker: ModelHolder? = null
        /**
         * Replaced with a new Timer on every onResume; onPause checks isInitialized because the
         * presence and SOS paths return before it is created.
         */
        private lateinit var timer: Timer
        private lateinit var handler: Handler
        /**
         * Caches a successful permission check, so after the first true result startTracker no
         * longer calls checkPermissions for this activity instance.
         */
        private var trackerStarted = false
	/**
	 * Set when the user accepts the crash prompt; on a later resume with crash files present, the
	 * files are deleted after five seconds instead of prompting again.
	 */
	private var crashPromptShown = false
        private lateinit var navController: NavController

        private var requestCount = 0

        /**
         * While true, checkPermissions returns false at once; only the permission result callback
         * clears it, so a single system request is in flight at a time.
         */
        private var permissionRequestPending = false
        private var permissionRequestTime: Long = 0
        /**
         * Once true, the exact-alarm query is skipped; while false it is re-queried on every
         * check.
         */
        private var exactAlarmsAllowed = false
        /**
         * Broadcasts are forwarded to processBroadcast; the receiver is registered in onResume and
         * unregistered in onPause.
         */
        private val presenceReceiver = ReceiverHolder().apply {
                callback = this@MainActivity::processBroadcast
        }
        /**
         * Wall-clock millis until which get_config requests are ignored.
         */
        private var prefLockUntil: Long = 0

        private val viewModel: HomeViewModel by viewModels()
        /**
         * While true, startTracker returns early; both the permission and the config result
         * callbacks reset it to false.
         */
        private var startLocked = false

        // region logger

        fun logError (msg: String) {
                logger.error (logTag, msg)
        }

        fun logInfo (msg: String) {
                logger.info (logTag, msg)
        }

        // endregion
        // region watch

        fun getWatchViewModel(): HomeViewModel {
                return viewModel
        }

        /**
         * A null tracker makes the connected value false, because it compares
         * tracker?.isConnected() with true.
         */
        override fun onWatchPresence (value: String) {

                var text = "watch event: ru.ixsarix.weartracker_presence"
                if (value.isNotEmpty()) {
                        text = "$text $value"
                }

                logInfo (text)

                getWatchViewModel().connected.g(tracker?.isConnected() == true)
                // Only the literal string "true" triggers a refresh; onResume calls this with
                // isConnected().toString(), so a connected watch is refreshed at once and again
                // one second later on the main handler.
                if (value == "true") {
                        tracker?.refresh()
                        handler.postDelayed( {
                                refreshTracker()
                        }, 1000L)
                }
        }

        /**
         * Paths other than the five handled ones are only logged.
         */
        override fun onWatchMessage (path: String, data: Map<String,String>) {

                var text = "watch message: $path"
                if (data.isNotEmpty()) {
                        text = "$text $data"
                }

                logInfo (text)

                when (path) {

                        "status" -> {
                                getWatchViewModel().status.g(data)
                        }

                        "sensor" -> {

                                // A sensor message without a non-empty val is dropped entirely,
                                // including any location it carries.
                                if (!data["val"].isNullOrEmpty()) {

					val vm = getWatchViewModel()
					val logMark = "update watch sensor: $data"
					vm.log.info(logMark)

					// A missing type gives 0, which logs and returns before any view-model change.
					val type = data["type"]?.toInt() ?: 0

					if (type == 0) {
						vm.log.logger.debug (vm.log.tag, "  x: bad type")
						return
					}

					// update location

					if (type == 100002) {

						val loc = Location("")
						loc.time = data["time"]
							?.toLong() ?: 0L
						loc.latitude = data["lat"]
							?.toDoubleOrNull() ?: 56.2757
						loc.longitude = data["lon"]
							?.toDoubleOrNull() ?: 57.9986

						vm.location.g(loc)
					}

					// update sensor

					val event = data["val"] ?: ""
					// Linear search for the first item with the same type; index stays -1 when
					// none matches. Example: types [1, 4, 100002] and incoming type 4 give index
					// 1.
					val list = vm.sensors.value ?: ArrayList<SensorItem>()
					val last = list.lastIndex
					var index = -1
					var item: SensorItem

					for (i in 0..last) {

						item = list[i]
						if (item.type == type) {
							index = i
							break
						}
					}

					if (index >= 0) {

						vm.log.info( "  -> update $index")
						// The existing item is changed in place, so the list object is kept and
						// only the index is handed to sensorUpdate.
						item = list[index]

						// update sensor

						item.event = event
						vm.sensorUpdate.g (index)

					} else {

						// add sensor

						val sensor = SensorInfo(type)
						val typeString = data["typeString"] ?: ""
						item = SensorItem(
							type = type,
							typeString = typeString,
							nameRu = sensor.name(true),
							nameEn = sensor.name(false),
							icon = sensor.icon,
							event = event
						)

						vm.sensors.value?.add(item)

						// The new item is the last one, so its index is lastIndex: a list of three
						// entries becomes four, and 3 is reported. If sensors holds no list, -1 is
						// reported.
						val length = vm.sensors.value?.lastIndex ?: -1
						vm.log.info("  -> append $length")
						vm.sensorUpdate.g (length)
					}
                                }
                        }

                        "place" -> {
                                getWatchViewModel().place.g(data["place"])
                        }

                        "get_config" -> {

                                // Empty data is ignored. Otherwise a ten-minute lock (600000 ms)
                                // stops repeated launches: a request at t blocks every request
                                // before t + 600000, even after the config screen returns, because
                                // its callback does not clear the lock.
                                val now = System.currentTimeMillis()
                                if (data.isEmpty()) {

                                        logInfo("  -> no data")

                                } else if (prefLockUntil > now) {

                                        logInfo("  -> pref locked")

                                } else {

                                        logInfo("  -> start pref")
                                        prefLockUntil = now + 600000
                                        configLauncher.launch(data)
                                }
                        }

                        "get_places" -> {

                                // Only keys starting with place, wifi or vifi are kept, each
                                // formatted as key=value, in the map's iteration order; if none
                                // match, a toast is shown instead.
                                val places = ArrayList<String>()
                                data.entries.forEach {

                                        val k = it.key
                                        val v = it.value
                                        if (k.startsWith("place")
					 || k.startsWith("wifi")
					 || k.startsWith("vifi")) {
						places += "$k=$v"
                                        } else {
						logInfo("")
                                        }
                                }

                                if (places.isNotEmpty()) {
                                        openPlaces (places, is_watch = true)
                                } else {
                                        Toast.makeText(this, R.string.places_no, Toast.LENGTH_LONG).show()
                                }
                        }
                }
        }

        /**
         * The list travels as a string array extra together with the is_watch flag; placesLauncher
         * only logs the result code.
         */
        fun openPlaces (places: ArrayList<String>, is_watch: Boolean) {

                Intent(this, PlacesActivity::class.java).apply {

                        putExtra ("is_watch", is_watch)
                        putExtra ("places", places.toTypedArray())
                        placesLauncher.launch(this)
                }
        }

        // endregion
        // region back pressed

        fun handleBack(): Boolean {

                val dest = navController.currentDestination
                if (dest?.id == R.id.nav_home_fragment) {
                        finish()
                        return true
                }

                val res = navController.popBackStack()
                logInfo ("pop back: $res")
                return res
        }

        // endregion
        // region tracker

        fun refreshTracker() {
                // Exceptions from AppConstants are logged rather than propagated, as in
                // stopTracker.
                try {
                        AppConstants.refreshTracker()
                } catch (e: Exception) {
                        logError("X: [refreshTracker] ${e.message}")
                }
        }

        fun startTracker() {

                logInfo ("start tracker ...")

                // The checks below run in this order and each returns early, so a later check is
                // reached only when every earlier one passes.
                if (AppConstants.tracker.started) {
                        logger.debug (logTag, "  [start tracker] -> already started")
                        return
                }

                val kv = prefs
                val policy = kv.policyConfirmed
                val deviceId = kv.deviceId

                // Without policy confirmation the prompt is shown and the method returns. The
                // lambda passed with R.string.ok stores true, so only a later start attempt can
                // proceed.
                if (!policy.getBool()) {

                        logger.debug (logTag, "  [start tracker] -> policy not confirmed")
                        K.j_2(this)
                                .h (R.string.button_policy)
                                .e (R.string.policy_text_6)
                                .g (R.string.ok) { _, _ -> policy.set(true) }
                                .f (R.string.cancel) { _, _ -> }
                                .i ()
                        return
                }

                if (!kv.trackerEnabled.getBool()) {
                        logger.debug (logTag, "  [start tracker] x: not enabled")
                        return
                }

                if (startLocked) {
                        logger.debug (logTag, "  [start tracker] x: locked")
                        return
                }

                // Recomputed only while false; a false result means a prompt or request was
                // started, and its callback retries later.
                if (!trackerStarted)
                        trackerStarted = checkPermissions (AppConstants.permissions)
                if (!trackerStarted) {
                        logger.debug (logTag, "  [start tracker] -> no permissions")
                        return
                }

                try {

                        // An empty id is replaced by "akwt" plus four groups of "-%04x" built from
                        // the low 16 bits of random ints, e.g. akwt-1a2b-0003-ffff-00c0, and then
                        // stored.
                        var deviceIdValue = deviceId.get() as String
                        if (deviceIdValue.isEmpty()) {

                                val rnd = Random()
                                deviceIdValue = "akwt"

                                for (i in 1..4) {
                                        val part = rnd.nextInt() and 0xffff
                                        deviceIdValue += String.format("-%04x", part)
                                }

                                logInfo("new deviceId: $deviceIdValue")
                                deviceId.set(deviceIdValue)

                        } else {
                                logInfo("deviceId: $deviceIdValue")
                        }

                        logInfo ("  -> starting")
                        AppConstants.startTracker()

                } catch (e: Exception) {
                        logError("X: [startTracker] ${e.message}")
                }
        }

        fun stopTracker() {
                try {
                        AppConstants.stopTracker()
                } catch (e: Exception) {
                        logError("X: [stopTracker] ${e.message}")
                }
        }

        /**
         * Returns true only when the policy is confirmed, no request is pending, exact alarms are
         * allowed on API 33 and above, and every listed permission is granted. Missing permissions
         * are requested one per call, and each result callback calls startTracker again. Three
         * missing permissions therefore take three request rounds.
         */
        fun checkPermissions (permissions: Array<String>): Boolean {

                if (!prefs.policyConfirmed.getBool() || permissionRequestPending) {
                        return false
                }

                logInfo("check permissions")

                // Below API 33 this block is skipped on every call, so exactAlarmsAllowed stays
                // false without blocking anything.
                if (!exactAlarmsAllowed) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                                val can =
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                                                (application as MobileApp).alarmManager
                                                        .canScheduleExactAlarms()
                                        } else {
                                                true
                                        }
                                exactAlarmsAllowed = can

                                logInfo ("canSchedule: $can")
                                // When exact alarms are denied, the lambda passed with
                                // R.string.next opens the system exact-alarm settings screen; the
                                // flag stays false, so the next check queries again.
                                if (!can) {
                                        K.j_2(this)
                                                .h (R.string.setting_schedule)
                                                .e (R.string.alarm_use)
                                                .g (R.string.next) { _, _ ->
                                                        Intent (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                                                                .apply { startActivity (this) }
                                                }
                                                .i ()
                                        return false
                                }
                        }
                }

                val need = ArrayList<String>()

                // only the first missing permission is requested
                for (perm in permissions) {

                        if (checkSelfPermission (perm) != PackageManager.PERMISSION_GRANTED) {
                                logInfo("need permission: $perm")
                                need.add (perm)
                                break
                        }
                }

                if (need.isEmpty()) {
                        return true
                }

                logInfo("request permissions: " + need.joinToString(","))
                // Set before launching, so startTracker calls that arrive before the result
                // returns false here.
                permissionRequestPending = true
                permissionRequestTime = System.currentTimeMillis()
                permissionLauncher.launch(need.toTypedArray())

                return false
        }

        /**
         * A failed delete is logged as false and does not stop the loop.
         */
        fun deleteFiles (files: Array<File>) {

                logInfo ("delete files ...")
                for (file in files) {
                        val deleted = file.delete()
                        logInfo ("  $file -> $deleted")
                }
        }

        // endregion
        // region lifecycle

	override fun onCreate(savedInstanceState: Bundle?) {

		// The theme is set before super.onCreate so that it applies when the layout is inflated.
		setTheme (R.style.CustomTheme_Main)
		super.onCreate(savedInstanceState)
		setContentView(R.layout.main_activity)

		// The root view is padded by the system bars and display cutout, and the insets are
		// consumed so child views do not apply them again.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.activity_root_view)) { v, insets ->

			val bars = insets.getInsets(
				WindowInsetsCompat.Type.systemBars()
					or WindowInsetsCompat.Type.displayCutout()
			)
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
			WindowInsetsCompat.CONSUMED
		}

		logInfo ("create")
		// Every delayed start and refresh is posted through this main-looper handler, so it runs
		// on the UI thread.
		handler = Handler (mainLooper)
		tracker = (application as MobileApp).watchModel

		val navHostFragment = supportFragmentManager
			.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
		navController = navHostFragment.navController

		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)

		supportActionBar?.apply {
			v (getString(R.string.app_name))
			p(true)
			q()
			s()
		}

		// The menu is rebuilt on each destination change and tracker state change, so
		// onCreateOptionsMenu re-evaluates item visibility.
		navController.addOnDestinationChangedListener { _, _, _ ->
			invalidateOptionsMenu()
		}

		// This replaces default back handling: the activity either finishes or pops the navigation
		// stack.
		onBackPressedDispatcher.addCallback(this) {
			handleBack()
		}

		val vm = getWatchViewModel()
		vm.trackerState.observe(this) {
			invalidateOptionsMenu()
		}

		vm.messages.observe(this) { msg ->
			logInfo ("model: $msg")
		}
	}

	override fun onCreateOptionsMenu (menu: Menu): Boolean {

		menuInflater.inflate (R.menu.main, menu)

		val len = menu.size()
		for (i in 0..<len) {

			val item = menu.getItem(i)
			when (item.itemId) {

				// The bands item is always hidden, and the places item is shown only while the
				// tracker reports a connection.
				R.id.nav_bands -> {
					item.isVisible = false
				}
				R.id.menu_places -> {
					item.isVisible = tracker?.isConnected() == true
				}
			}
		}

		// Icons in the overflow menu are enabled only when the menu is the appcompat MenuBuilder.
		if (menu is MenuBuilder) {
			menu.setOptionalIconsVisible(true)
		}

		return true
	}

	override fun onOptionsItemSelected (item: MenuItem): Boolean {

		logInfo ("menu: ${item.title}")
		when (item.itemId) {

			// The up button first tries handleBack; if nothing was popped, it navigates to home.
			android.R.id.home -> {

				if (!handleBack()) {
					navController.navigate(R.id.nav_home)
				}
			}
			R.id.nav_main -> {

				navController.navigate(R.id.nav_home)
			}
			R.id.nav_bands -> {
				Intent (this, BandsActivity::class.java).apply {
					startActivity (this)
				}
			}
			// About opened from places uses a separate destination, and places opened from about
			// does the same, so each pair has its own navigation id.
			R.id.menu_about -> {
				val current = navController.currentDestination
				if (current?.id == R.id.nav_places) {
					navController.navigate(R.id.nav_about_wt)
				} else {
					navController.navigate(R.id.nav_about)
				}
			}
			R.id.menu_places -> {
				val current = navController.currentDestination
				if (current?.id == R.id.nav_about) {
					navController.navigate(R.id.nav_about_places)
				} else {
					navController.navigate(R.id.nav_places)
				}
			}
		}

		// Every item, handled or not, also goes to super, whose return value is used.
		return super.onOptionsItemSelected (item)
	}

	override fun onPause() {

		super.onPause()
		logInfo ("pause")

		// This mirrors onResume. A cancelled Timer cannot be rescheduled, which is why onResume
		// builds a new one. A screen that only answered the presence or SOS action has neither.
		if (!::timer.isInitialized) return
		// Teardown mirrors onResume: timer, listener, then receiver. The tracker is stopped only
		// when it is disabled in prefs.
		timer.cancel()
		tracker?.let { it.listeners.remove (this) }
		unregisterReceiver(presenceReceiver)

		if (!prefs.trackerEnabled.getBool()) {
			stopTracker()
		}
	}

	override fun onResume() {

		super.onResume()
		logInfo ("resume [${intent.action}]")

		val kv = prefs
		// A stored watch state is reset to 0 when no watch id is stored.
		if ((kv.watchId.get() as String).isEmpty() && kv.watchState.getInt() > 0) {
			kv.watchState.set(0)
		}

		// Presence requests are answered with the device id, phone model and watch id as the
		// result, then the activity finishes before any listener, timer or receiver is set up.
		if (intent.action == "WearTrackerPresenceAction") {

			Intent ("WearTrackerPresenceAction").apply {
				putExtra ("id", kv.deviceId.get() as String)
				putExtra ("model", Build.MODEL)
				putExtra ("watchId", kv.watchId.get() as String)
				setResult(RESULT_OK, this)
			}
			finish()
			return
		}

		// The SOS result is true only while the tracker is enabled; otherwise it is false with an
		// error text. The event extra is only logged, defaulting to SOS.
		if (intent.action == "WearTrackerSosAction") {

			Intent ("WearTrackerSosAction").apply {

				logInfo ("make SOS message")
				if (kv.trackerEnabled.getBool()) {
					val event = getIntent().getStringExtra("event")
					logInfo ("  -> ${event ?: "SOS"}")
					putExtra ("result", true)
				} else {
					logInfo ("  -> tracker disabled")
					putExtra ("result", false)
					putExtra ("error", "Tracker is not enabled")
				}

				setResult(RESULT_OK, this)
			}

			finish()
			return
		}

		if (kv.showUpdate.getBool()) {

			// The flag is cleared before the prompt is shown, so the update notice appears once.
			kv.showUpdate.set (false)
			val title = getString (R.string.update_title)
			val view = layoutInflater.inflate(R.layout.about, null)
			val messageView = view.findViewById<TextView?>(R.id.message)
			messageView?.text = getString(R.string.update_prompt)
			view.findViewById<TextView?>(R.id.title)?.text = getString(R.string.update_title)
			K.j_2(this)
				.h (R.string.update_header)
				.setView(view)
				.g (R.string.next) { _, _ -> }
				.i()

			// The movement method is set from a runOnUiThread post, so links in the message become
			// clickable after the dialog is built.
			thread {
				runOnUiThread {
					logInfo ("update: $title")
					messageView?.movementMethod = LinkMovementMethod.getInstance()
				}
			}
		}

		tracker?.apply {

			// The activity is added only once, and the current connection state is replayed to it
			// right away; a disconnected tracker is asked to connect.
			if (!listeners.contains(this@MainActivity)) {
				listeners.add (this@MainActivity)
				onWatchPresence (isConnected().toString())
			}

			if (!isConnected()) {
				connect()
			}
		}

		timer = Timer ("MobileWearTrackerTimer", false)
		// MainTimerTask first runs after 1 s and then every 10 s, on a non-daemon timer thread
		// rather than the UI thread.
		timer.scheduleAtFixedRate (MainTimerTask(this), 1000L, 10000L)

		// register receiver

		val filter = IntentFilter ("WearTracker Broadcast Message")
		// From API 33 the three-argument registration with an explicit export flag is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(presenceReceiver, filter, RECEIVER_EXPORTED)
		} else {
			registerReceiver(presenceReceiver, filter)
		}

		// refresh tracker status

		try {
			// The current point is resent if there is one; otherwise the current event is resent,
			// if any.
			AppConstants.tracker.updateStatus()
			AppConstants.tracker.apply {
				val point = currentPoint
				if (point != null) {
					sendPoint(point)
				} else {
					val event = currentEvent
					if (event != null) {
						sendEvent(event)
					}
				}
			}
		} catch (e: Exception) {
			logError("X: [statusTracker] ${e.message}")
		}

		// The start is delayed one second on the handler, like every other retry of startTracker.
		if (kv.trackerEnabled.getBool()) {
			handler.postDelayed( {
				startTracker()
			}, 1000L)
		}

		if (kv.serviceEnabled.getBool()) {
			AppConstants.startService()
		}

		val dir = AppConstants.crashDir
		val files = dir.listFiles()
		// With crash files present, the first resume prompts. Cancel deletes the files at once,
		// while OK only marks the prompt as shown, so the next resume deletes them after five
		// seconds.
		if (!files.isNullOrEmpty()) {
			if (crashPromptShown) {
				handler.postDelayed( {
					deleteFiles(files)
				}, 5000L)
			} else {
				logInfo ("prompt for send crash files")
				K.j_2(this)
					.h (R.string.crash_text)
					.e (R.string.crash_info)
					.f (R.string.cancel) { _, _ ->
						deleteFiles(files)
					}
					.g (R.string.ok) { _, _ ->
						crashPromptShown = true
					}
					.i()
			}
		}
	}

	// endregion
	// region receiver

	fun processBroadcast (intent: Intent) {

		// Broadcasts are only logged.
		logInfo ("broadcast: ${intent.action}")
	}

	// endregion
	// region activity

	private val permissionLauncher =
		registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->

			val text = map.entries.joinToString("; ") {
				val res = if (it.value) "+" else "-"
				return@joinToString "${it.key}: $res"
			}

			logInfo ("permission result: $text")
			// Both flags are cleared and a start is retried whatever the outcome. A denied
			// permission is then found missing again and requested again on the next check.
			permissionRequestPending = false

			startLocked = false
			handler.postDelayed( {
				startTracker()
			}, 1000L)
		}

	private val configLauncher =
		registerForActivityResult(PrefResult()) { result ->

			logInfo ("pref result: $result")
			// Only startLocked is cleared; prefLockUntil keeps blocking further get_config
			// requests until its ten minutes pass.
			startLocked = false
			handler.postDelayed( {
				startTracker()
			}, 1000L)
		}

	private val placesLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			logInfo ("places result: ${result.resultCode}")
		}

	/**
	 * Launchers must be registered before the activity is started, which is why this one, like the
	 * property launchers above, is created during construction; its result is only logged.
	 */
	init {
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			logInfo ("activity result: ${result.resultCode}")
		}
	}

	// endregion
}
