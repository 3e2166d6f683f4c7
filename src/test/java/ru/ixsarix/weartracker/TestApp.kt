package ru.ixsarix.weartracker

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowApplication
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.TrackerConstants
import ru.ixsarix.weartracker.common.TrackerService
import ru.ixsarix.weartracker.common.TrackerWorker
import server.TrackingServer

private var started: WearApp? = null
private var workersEnded = 0

/**
 * The WearApp that Robolectric started from the manifest for this test. TrackerApp keeps its lists
 * in its companion, which outlives one test's app: only this app's nine sensors stay, and the
 * place lists start empty.
 */
fun wearApp(): WearApp {
    val app = RuntimeEnvironment.getApplication() as WearApp
    if (app === started) return app
    started = app
    workersEnded = 0
    // Android runs the app in the process named after its package and installs the manifest's
    // providers when it starts, Robolectric only on first use: WorkManager starts as on a watch
    ShadowApplication.setProcessName(app.packageName)
    app.applicationInfo.processName = app.packageName
    WorkManagerImpl.setDelegate(null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    TrackerApp.sensors.retainAll(TrackerApp.sensors.takeLast(9))
    TrackerApp.places.clear()
    TrackerApp.knownWifi.clear()
    TrackerApp.visibleWifi.clear()
    TrackerApp.inPlace = null
    TrackerService.isStarted = false
    return app
}

fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

// what the user granted: every permission the app asks for, and exact alarms
fun grantAll(app: WearApp) {
    shadowOf(app).grantPermissions(*TrackerConstants.allPermissions)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
}

fun rowsOf(list: RecyclerView): List<String> {
    val adapter = list.adapter!!
    return (0 until adapter.itemCount).map { i ->
        val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
        row.findViewById<TextView>(R.id.item_text).text.toString() + "|" + row.findViewById<TextView>(R.id.item_hint).text
    }
}

fun rowIcon(list: RecyclerView, position: Int): Int {
    val adapter = list.adapter!!
    val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
    return shadowOf(row.findViewById<ImageView>(R.id.item_icon).drawable).createdFromResId
}

fun clickRow(list: RecyclerView, position: Int) {
    val adapter = list.adapter!!
    adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView.performClick()
}

// the battery state that the system keeps as a sticky broadcast
fun battery(app: WearApp, level: Int, status: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
    .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))

// a GPS fix, as the watch's receiver reports it through LocationManager
fun simulateFix(app: WearApp, lat: Double, lon: Double, accuracy: Float = 10f, time: Long = System.currentTimeMillis()) {
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = lon
            it.accuracy = accuracy
            it.time = time
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    idle()
}

// waits while a run of the tracker loop goes on (TrackerWorker or the service's thread), delivering
// what it broadcasts; without the service, until one more worker has ended than before, as
// WorkManager may list the new work only later
fun awaitRun(app: WearApp, seconds: Int = 40) {
    Thread.sleep(500)
    for (i in 1..seconds * 4) {
        idle(0)
        // at most 5 s for WorkManager's answer: a WorkManager that stalls fails the test
        val works = WorkManager.getInstance(app).getWorkInfosByTag(TrackerWorker::class.java.name).get(5, TimeUnit.SECONDS)
        val ended = works.count { it.state == WorkInfo.State.SUCCEEDED }
        if (!TrackerApp.tracker.isStarted && works.all { it.state.isFinished } && (TrackerService.isStarted || ended > workersEnded)) {
            workersEnded = ended
            break
        }
        Thread.sleep(250)
    }
    Thread.sleep(100)
    idle(0)
}

// a user who granted everything, with the tracker pointed at the server replacement and a GPS fix;
// before() prepares what the app finds when its sensors register
fun trackingUser(server: TrackingServer, url: String = "http://127.0.0.1:${server.httpPort}/osmand",
                 before: (WearApp) -> Unit = {}): WearApp {
    val app = wearApp()
    grantAll(app)
    before(app)
    TrackerApp.config.deviceId = "watch-1"
    TrackerApp.config.isPolicyConfirmed = true
    TrackerApp.config.trackingServer = url
    TrackerApp.tracker.refresh() // as after a settings change: the sensors register anew
    simulateFix(app, 55.75, 37.61)
    return app
}

// what the user leaves behind: tracking off, the tracker stopped, and the server replacement closed
fun endTracking(server: TrackingServer) {
    TrackerApp.config.isTrackingEnabled = false
    TrackerApp.stopTracker()
    server.close()
}

// an ordered broadcast to the app's receivers: the result code and extras they set
fun orderedBroadcast(app: WearApp, intent: Intent): Pair<Int, Bundle?> {
    var answer: Pair<Int, Bundle?> = 0 to null
    app.sendOrderedBroadcast(intent.setPackage(app.packageName), null, object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            answer = resultCode to getResultExtras(false)
        }
    }, null, Activity.RESULT_FIRST_USER, null, null)
    idle()
    return answer
}
