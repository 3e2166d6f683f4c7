/*
 * Keeps process-wide tracking state in a companion object and runs periodic location tracking on
 * top of the Android Application lifecycle. onCreate sets up logging, config, transport, alarms,
 * statistics and the saved places and Wi-Fi lists, so it must run before any companion member is
 * used. startTracker runs trackerLoop on a thread or through TrackerWorker; the loop calls
 * tracker.loop until it asks for a longer pause, then setAlarm books the next wake-up. Places and
 * known or visible Wi-Fi live in shared mutable lists that message handlers change and write back
 * to JSON files through saveStr. Config and places travel as lists of key=value strings, and
 * callWearMsg forwards settings to another package by ordered broadcast.
 */
package ru.ixsarix.weartracker.common

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.nio.charset.Charset
import java.sql.Timestamp
import java.time.ZonedDateTime
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import org.json.JSONArray
import org.json.JSONObject
import ru.ixsarix.lib.ExceptionHandler
import ru.ixsarix.lib.Logger
import ru.ixsarix.lib.Platform
import ru.ixsarix.lib.datetime2string
import ru.ixsarix.lib.toStringFmt
import ru.ixsarix.lib.urlDecode
import ru.ixsarix.lib.urlEncode
import ru.ixsarix.weartracker.common.band.BandServer
import ru.ixsarix.weartracker.common.sensor.BandSensor
import ru.ixsarix.weartracker.common.sensor.LocationSensor
import ru.ixsarix.weartracker.common.sensor.SENSOR_TYPE_LOCATION
import ru.ixsarix.weartracker.common.sensor.WearSensor
import ru.ixsarix.weartracker.common.transport.ApiTransport

/**
 * Subclasses supply the service start and stop hooks; everything else is shared through the
 * companion, whose instance field points at the single created Application.
 */
abstract class TrackerApp : Application() {
    /**
     * Hook called by startService only after checking config.isServiceEnabled and that
     * TrackerService is not yet started; the default does nothing.
     */
    protected open fun startServiceInt() {}
    /**
     * Hook called by stopService only while TrackerService.isStarted is true.
     */
    protected open fun stopServiceInt() {}

    lateinit var apiTransport: ApiTransport

    /**
     * Broadcast to ActionReceiver used by setAlarm for the next one-shot wake-up; null until
     * createAlarmIntents runs.
     */
    protected var alarmIntent: PendingIntent? = null
    /**
     * Hourly repeating broadcast to ActionReceiver; looked up or created in createAlarmIntents and
     * cancelled in stopTracker.
     */
    protected var repeatIntent: PendingIntent? = null
    protected lateinit var alarmManager: AlarmManager

    /**
     * The order matters: instance and logger must exist before any companion log call, and
     * createAlarmIntents needs alarmManager already assigned.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Crash and stat folders are placed under the app data directory, beside the log files.
        logDir = getDataDir()
        crashDir = File(logDir, "crash")
        statDir = File(logDir, "stat")
        logger = Logger(logDir, "wear_tracker")
        config = TrackerConfig(versionName, isWatch)
        notificationsManager = NotificationsManager()
        apiTransport = ApiTransport(this)

        // From here on, an uncaught exception on any thread goes to the file logger.
        Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler(logger))
        Platform.logTag = "$appTag.Platform"
        Platform.logger = logger

        // save crash file if exists and rotate log
        val logMsg = StringBuilder()
        if (logger.crashFile.exists()){
            logger.saveCrashFile(crashDir, logMsg)
        }
        logRotate(logMsg)

        log("=== create")
        log("ver:$versionName watch:$isWatch")
        log("api:${Build.VERSION.SDK_INT}")
        if (logMsg.isNotEmpty()) {
            // logRotate starts each piece it appends with a newline, so trimming removes the
            // leading blank line.
            log(logMsg.toString().trim { it <= ' ' })
        }

        // alarms
        alarmManager = getSystemService(AlarmManager::class.java)
        createAlarmIntents()

        // stat
        stat = TrackerStat(logger, statDir, 1)

        // places
        loadPlaces()
        loadKnownWifi()
    }

    override fun onTerminate() {
        super.onTerminate()
        // Stops the tracker that must already have been assigned to the companion field.
        tracker.destroy()
        logger.d(logTag, "=== terminate")
    }

    /**
     * On API levels above S the exact-alarm permission is checked; older levels report true.
     */
    fun canSchedule(): Boolean {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) alarmManager.canScheduleExactAlarms() else true
    }

    /**
     * Books a single wake-up intervalSec seconds from now, for example 300 gives now plus 300000
     * ms. The Long multiplier keeps the product from overflowing Int.
     */
    private fun setAlarm(intervalSec: Int) {
        val nextTime = System.currentTimeMillis() + intervalSec * 1000L
        log("sleep for %d sec until %s", intervalSec, datetime2string(nextTime))
        if (alarmIntent != null) {
            // setAlarmClock uses alarmIntent both as the trigger and as the alarm's show intent.
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(nextTime, alarmIntent),
                alarmIntent!!
            )
        } else {
            err("x: alarmIntent is null")
        }
    }

    /**
     * Called from onCreate and again on every startTracker, so it must not register a second
     * repeating alarm.
     */
    private fun createAlarmIntents() {
        log("create action intent")
        // The same Intent object is reused for both PendingIntents; only its action and the
        // request code differ between them.
        val intent = Intent(this, ActionReceiver::class.java)
        intent.setAction("WearTrackerAlarmAction")
        log("create alarm intent")
        alarmIntent = PendingIntent.getBroadcast(
            this, 123450, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        log("get repeat intent")
        intent.setAction("WearTrackerRepeatAction")
        // With FLAG_NO_CREATE the call returns null unless a matching PendingIntent already
        // exists, which is how a repeat alarm from an earlier call is found.
        repeatIntent = PendingIntent.getBroadcast(
            this,
            123456,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (repeatIntent == null){
            log("  -> set repeat alarm")
            repeatIntent = PendingIntent.getBroadcast(
                this,
                123456,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Registers a wake-up broadcast that repeats every hour, independent of the one-shot
            // alarm.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                1.hours.inWholeMilliseconds,
                1.hours.inWholeMilliseconds,
                repeatIntent!!
            )
        } else {
            log("  -> repeat intent exists")
        }
    }

    /**
     * Counts matches for each place: with a connected station only that one counts, otherwise each
     * visible station equal to one of the place's stations adds one. The place with the highest
     * count wins and is also stored in inPlace.
     */
    fun whereIam(connected: WifiStation?): Place? {
        log("where I am? ($connected)")
        // LinkedHashMap keeps the order of places, so on a tie the earlier place wins; for example
        // A=2 and B=2 gives A.
        val placesVisible = LinkedHashMap<Place, Int>()
        for (place in places){
            for (w in place.wifi){
                if (connected != null){
                    if (w == connected){
                        log("  +connected: $w -> $place")
                        val z = placesVisible.getOrDefault(place, 0)
                        placesVisible[place] = z + 1
                    }
                } else {
                    for (k in visibleWifi){
                        if (w == k){
                            log("  +visible: $k -> $place")
                            val z = placesVisible.getOrDefault(place, 0)
                            placesVisible[place] = z + 1
                        }
                    }
                }
            }
        }
        var inPlaceCounter = 0
        // Reset before scoring so that no match leaves inPlace null.
        inPlace = null
        for ((k, v) in placesVisible){
            log("  ${k.name}: $v")
            if (v > inPlaceCounter){
                inPlace = k
                inPlaceCounter = v
            }
        }
        log("  -> $inPlace")
        return inPlace
    }

    /**
     * Returns -1 when the file is missing, otherwise the number of places loaded, including after
     * a parse error.
     */
    private fun loadPlaces(): Int {
        log("load places")
        val fSettings = File(dataDir, "places.json")
        if (!fSettings.exists()) {
            log("  x: no file exists: ${fSettings.path}")
            return -1
        }
        // The list is cleared before parsing, so a parse error partway through leaves only the
        // entries read so far.
        places.clear()
        try {
            val json = fSettings.readText(Charset.defaultCharset())
            val jsa = JSONArray(json)
            for (i in 0 until jsa.length()){
                jsa.optJSONObject(i)?.let{
                    Place(it)
                }?.let{
                    // The id comes from the JSON position, so skipped entries leave gaps; if entry
                    // 0 is empty and entry 1 is valid, the loaded place gets id 2.
                    it.id = i + 1
                    if (it.isNotEmpty) {
                        places.add(it)
                    }
                }
            }
            log("  -> ${places.size}")
        } catch (e: Exception) {
            err("  x: ${e.message}")
        }
        return places.size
    }

    /**
     * The local array shadows the companion list, which is why the loop names TrackerApp.places.
     * Returns the number of places written, or the result of saveStr when that is not positive.
     */
    private fun savePlaces(): Int {
        val places = JSONArray()
        for (a in TrackerApp.places){
            if (a.isNotEmpty){
                places.put(a.toJson())
            }
        }
        val fSettings = File(dataDir, "places.json")
        val x = saveStr("places", fSettings, places.toString())
        // An empty array still serialises as "[]" of length 2, so a successful save of no places
        // returns 0 from length().
        if (x > 0){
            return places.length()
        }
        return x
    }

    /**
     * Unlike loadPlaces, a parse error returns -1 here instead of the partial count.
     */
    private fun loadKnownWifi(): Int {
        log("load known wifi")
        val fWifi = File(dataDir, "known_wifi.json")
        if (!fWifi.exists()) {
            log("  x: no file exists: ${fWifi.path}")
            return -1
        }
        knownWifi.clear()
        try {
            val json = fWifi.readText(Charset.defaultCharset())
            val jsa = JSONArray(json)
            for (i in 0 until jsa.length()){
                jsa.optJSONObject(i)?.let{
                    WifiStation(it)
                }?.let{
                    if (it.isNotEmpty()) {
                        knownWifi.add(it)
                    }
                }
            }
            log("  -> ${knownWifi.size}")
            return knownWifi.size
        } catch (e: Exception) {
            err("  x: ${e.message}")
        }
        return -1
    }

    /**
     * Writes only stations for which isNotEmpty() is true and returns how many were written, or -1
     * on a write error.
     */
    private fun saveKnownWifi(): Int {
        val jsa = JSONArray()
        for (a in knownWifi){
            if (a.isNotEmpty()){
                jsa.put(a.toJson())
            }
        }
        val fWifi = File(dataDir, "known_wifi.json")
        val x = saveStr("known wifi", fWifi, jsa.toString())
        if (x > 0){
            return jsa.length()
        }
        return x
    }

    /**
     * Adds the station or refreshes its upd time, drops entries older than 30 days, and saves only
     * if the short-string snapshot before and after differs.
     */
    fun updateKnownWifi(connected: WifiStation){
        log("update known wifi ...")
        val wifiString = toKnownString()
        val lastObject = knownWifi.firstOrNull { it == connected }
        if (lastObject == null){
            log("  append: $connected")
            knownWifi.add(connected)
        } else {
            log("  update: $lastObject")
            lastObject.upd = System.currentTimeMillis()
        }
        // Iterates over a copy because entries are removed from knownWifi inside the loop.
        for (ws in knownWifi.toList()) {
            val x = (System.currentTimeMillis() - ws.upd).milliseconds
            // An entry last updated 31 days ago is removed; one updated 29 days ago stays.
            if (x > 30.days) {
                log("  remove old: $ws [${x.toString()}]")
                knownWifi.remove(ws)
            }
        }
        val wifiStringAfter = toKnownString()
        if (wifiStringAfter != wifiString){
            log("  $wifiString -> $wifiStringAfter")
            saveKnownWifi()
        }
    }

    /**
     * Returns true only when an equal station was found, removed and the file rewritten.
     */
    fun deleteKnownWifi(ws: WifiStation): Boolean {
        log("delete known wifi: $ws")
        knownWifi.firstOrNull { it == ws }?.let{
            val x = knownWifi.remove(it)
            log("  del.$x")
            if (x){
                saveKnownWifi()
                return true
            }
        } ?: this.let{
            log("  x: not found")
        }
        return false
    }

    /**
     * Replaces the whole list; whereIam and the place message builders read it.
     */
    fun updateVisibleWifi(list: List<WifiStation>) {
        log("update visible wifi: $list")
        visibleWifi.clear(); visibleWifi.addAll(list)
    }

    /**
     * Sorting by upd makes the snapshot independent of list order, so a reorder alone does not
     * trigger a save.
     */
    private fun toKnownString(): String {
        val sb = StringBuilder()
        knownWifi.sortedBy { it.upd }.forEach {
            sb.append(it.toShortString())
        }
        return sb.toString()
    }

    /**
     * Deletes any existing file, writes the text as UTF-8 and returns its length in characters, or
     * -1 if an exception occurs.
     */
    private fun saveStr(tag: String, f: File, data: String): Int {
        log("save $tag: ${f.path}")
        try {
            if (f.exists()) {
                log("  del(${f.path}).${f.delete()}")
            }
            PrintWriter(BufferedWriter(f.writer(Charsets.UTF_8))).use {
                it.print(data)
            }
            log("  -> ${data.length}")
            return data.length
        } catch (e: Exception) {
            err("  X: ${e.message}")
        }
        return -1
    }

    /**
     * Process-wide state; the lateinit fields are filled in onCreate or elsewhere and must be set
     * before use.
     */
    companion object {
        lateinit var instance: TrackerApp

        var appTitle = "Wear Tracker"
        var appTag = "WearTracker"
        var logTag: String = "$appTag.App"
        var versionName = ""
        var isWatch = false

        lateinit var logDir: File
        lateinit var logger: Logger

        lateinit var crashDir: File
        lateinit var statDir: File
        lateinit var stat: TrackerStat
        lateinit var config: TrackerConfig

        lateinit var tracker: TrackerTracker
        lateinit var notificationsManager: NotificationsManager

        lateinit var serviceActivityClass: Class<*>

        /**
         * Only code inside the companion can assign these.
         */
        var bandSensor: BandSensor? = null
            private set
        var bandServer: BandServer? = null
            private set

        var inPlace: Place? = null

        /**
         * loopLock lets only one trackerLoop run at a time; loopStarted and loopStopped are epoch
         * milliseconds for measuring its uptime.
         */
        private var loopLock = false
        private var loopStarted: Long = 0
        private var loopStopped: Long = 0

        val sensors = mutableListOf<WearSensor>()
        val places = mutableListOf<Place>()
        val knownWifi = mutableListOf<WifiStation>()
        val visibleWifi = mutableListOf<WifiStation>()

        protected fun log(s: String){
            logger.i(logTag, s)
        }

        protected fun log(s: String, vararg p: Any){
            logger.i(logTag, String.format(Locale.ROOT, s, *p))
        }

        protected fun err(s: String){
            logger.e(logTag, s)
        }

        protected fun wrn(s: String){
            logger.w(logTag, s)
        }

        /**
         * Zero before any loop has started, time since start while running, and the run length
         * once stopped.
         */
        private fun getLoopUptime(): Duration {
            return if (loopStarted == 0L){
                Duration.ZERO
            } else {
                if (loopStopped == 0L){
                    (System.currentTimeMillis() - loopStarted).milliseconds
                } else {
                    (loopStopped - loopStarted).milliseconds
                }
            }
        }

        /**
         * Runs one tracking session: takes the lock, rotates the log, starts the tracker and calls
         * tracker.loop while it asks for short pauses. The finally block always stops the tracker,
         * books the next alarm when tracking is enabled and releases the lock.
         */
        fun trackerLoop(){
            log("*** tracker loop started")
            if (tracker.isStarted){
                log("  x: tracker already started")
                return
            }
            // The companion object is the monitor, so check and set happen as one step across
            // threads.
            synchronized(this) { // checked and set by one caller at a time
                if (loopLock){
                    log("  x: tracked locked")
                    return
                }
                loopLock = true
            }
            loopStarted = System.currentTimeMillis()
            loopStopped = 0
            var interval = config.trackingPeriod
            try {
                val logMsg = StringBuilder()
                logRotate(logMsg)
                if (logMsg.isNotEmpty()){
                    log(logMsg.toString())
                }
                // The loop continues only while tracker.loop returns a positive interval shorter
                // than fastPeriod; zero, negative or longer values end it.
                if (tracker.start(30, 60)){
                    while (tracker.isStarted){
                        interval = tracker.loop()
                        if (interval <= 0 || interval >= config.fastPeriod){
                            log("stop loop")
                            break
                        }
                        if (!config.continuouslyTracking){
                            // Without continuous tracking a session is limited to 180 seconds
                            // unless tracker.isLocked is true.
                            if (getLoopUptime().inWholeSeconds >= 180){
                                if (!tracker.isLocked){
                                    log("uptime overload [${getLoopUptime().inWholeSeconds}] -> stop")
                                    break
                                }
                            }
                        }
                        log("sleep $interval seconds")
                        Thread.sleep(interval * 1000L)
                    }
                } else {
                    err("tracker not started")
                }
            } catch (e: Exception) {
                err("X: ${e.message}")
            } finally {
                // Picks the next wake-up: with trackingPeriod 600 and fastPeriod 120, a final
                // interval of 120 gives 120 s, while 0 or 600 gives 600 s. An exception before the
                // loop leaves interval at trackingPeriod.
                interval = if (interval in 1..<config.trackingPeriod) config.fastPeriod else config.trackingPeriod
                tracker.stop(interval)
                if (config.isTrackingEnabled) {
                    instance.setAlarm(interval)
                }
                loopStopped = System.currentTimeMillis()
                loopLock = false
                log("*** tracker loop stopped, uptime: ${getLoopUptime().inWholeSeconds}")
            }
        }

        /**
         * A lock younger than trackingPeriod seconds blocks a new start; an older one is treated
         * as stale and cleared. For example, with period 600 a loop running for 700 s is
         * force-unlocked.
         */
        fun startTracker(){
            log("start tracker [locked=$loopLock${if (loopLock) " uptime=${getLoopUptime().inWholeSeconds}" else ""}]")
            if (loopLock){
                if (getLoopUptime().inWholeSeconds < config.trackingPeriod){
                    log("  x: locked")
                    return
                }
                log("  => force unlock")
                loopLock = false
                loopStarted = 0
                loopStopped = 0
            }
            if (!config.isTrackingEnabled){
                log("  x: tracking disabled")
                return
            }
            if (config.isServiceEnabled){
                if (!TrackerService.isStarted){
                    log("try to start service")
                    try {
                        startService()
                    } catch (e: Exception) {
                        err("  X: ${e.message}")
                    }
                }
            }
            // Called again so the hourly repeating alarm is recreated only if it is missing.
            instance.createAlarmIntents()
            // Runs the loop on a maximum-priority thread when the service is up, otherwise hands
            // it to TrackerWorker.
            if (TrackerService.isStarted){
                log("start thread")
                thread(priority = Thread.MAX_PRIORITY){
                    log("tracker thread started")
                    trackerLoop()
                    log("tracker thread finished")
                }
            } else {
                log("start worker")
                TrackerWorker.Control.start(instance)
            }
        }

        /**
         * Stopping the tracker ends a running loop, because the loop checks tracker.isStarted;
         * both alarms and the worker are cancelled too.
         */
        fun stopTracker(){
            logger.d(logTag, "stop tracker")
            tracker.stop(0)
            loopLock = false
            if (instance.repeatIntent != null){
                instance.alarmManager.cancel(instance.repeatIntent!!)
            }
            if (instance.alarmIntent != null){
                instance.alarmManager.cancel(instance.alarmIntent!!)
            }
            TrackerWorker.Control.cancel(instance)
        }

        fun statusTracker(){
            tracker.broadcastStatus()
            tracker.broadcastLocation()
        }

        fun refreshTracker(){
            stopTracker()
            // Restarts one second later on the main looper, after the stop has taken effect.
            Handler(instance.mainLooper).postDelayed({ startTracker() }, 1000)
        }

        fun startService(){
            log("start service")
            if (config.isServiceEnabled){
                if (!TrackerService.isStarted){
                    instance.startServiceInt()
                } else {
                    log("  x: already started")
                }
            } else {
                log("  x: not enabled")
            }
        }

        fun stopService(){
            log("stop service")
            if (TrackerService.isStarted){
                instance.stopServiceInt()
            } else {
                log("  x: not started")
            }
        }

        /**
         * Cleans the log when the day of year of the last rotation, in the default time zone,
         * differs from today. It then records the time and appends system info to msg, each item
         * starting with a newline.
         */
        fun logRotate(msg: StringBuilder){
            if (logger.logFile.exists()){
                val nowDate = System.currentTimeMillis()
                // lastLogRotated holds epoch milliseconds, converted here to a local zoned date.
                val lastDate = Timestamp(config.lastLogRotated).toInstant()
                    .atZone(TimeZone.getDefault().toZoneId())
                val nowLocal = ZonedDateTime.now()
                if (lastDate.dayOfYear != nowLocal.dayOfYear) {
                    msg.append("\nlast rotate date at ${lastDate.toStringFmt("dd.mm.YYYY hh:MM:ss")} -> clean")
                    logger.clean(true, msg)
                    config.lastLogRotated = nowDate
                    Platform.getSystemInfo().forEach { k, v ->
                        msg.append("\n$k: $v")
                    }
                }
            }
        }

        val lastLocation: String
            @Throws(IOException::class)
            get() {
                // Picks the first location sensor and removes whitespace from its text. Returns ""
                // when no such sensor exists.
                val location = sensors.firstOrNull { it.type == SENSOR_TYPE_LOCATION } as LocationSensor?
                return location?.toString()?.filter { !it.isWhitespace() } ?: ""
            }

        /**
         * The first element names the command and the rest are key=value pairs. Free-text SMS
         * fields are URL-encoded so they can carry separators, and processConfigMessage decodes
         * them.
         */
        fun makeConfigMessage(): List<String> {
            val r = mutableListOf(
                "get_config",
                "is_watch=${config.isWatch}",
                "device_id=${config.deviceId}",
                "device_version=${config.versionName}",
                "service_enabled=${config.isServiceEnabled}",
                "continuously_tracking=${config.continuouslyTracking}",
                "use_places=${config.usePlaces}",
                "tracking_period=${config.trackingPeriod}",
                "tracking_fast_period=${config.fastPeriod}",
                "tracking_server=${config.trackingServer}",
                "block_incoming_calls=${config.blockIncomingCalls}",
                "is_sms_enabled=${config.isSmsEnabled}",
                "sms_white_list=${config.smsWhiteList.urlEncode()}",
                "sms_quick_answers=${config.smsQuickAnswers.urlEncode()}",
                "sms_quick_phrases=${config.smsQuickPhrases.urlEncode()}"
            )
            // fast_on_charge is only sent from a non-watch device.
            if (!isWatch){
                r.add("fast_on_charge=${config.fastOnCharge}")
            }
            return r
        }

        /**
         * Decodes key=value pairs, applies them to config, refreshes the tracker and forwards the
         * sync keys to callWearMsg. It always returns an empty string.
         */
        fun processConfigMessage(arg: List<String>): String {
            val args = mutableMapOf<String, String>()
            val argsForMsg = mutableMapOf<String, String>()
            for (k in arg){
                // Splitting at the first '=' only lets values contain '='. For example,
                // "tracking_period=300" gives the key tracking_period and the value "300".
                val a = k.split('=', limit = 2)
                val key = a.getOrNull(0) ?: ""
                val data = (a.getOrNull(1) ?: "").urlDecode()
                // device_version is never written back into config. A word without '=', such as a
                // leading get_config, becomes a key with an empty value.
                if (key.isNotEmpty() && key != "device_version") {
                    args[key] = data
                }
                if (isWearMsgSyncKey(key)){
                    argsForMsg[key] = data
                }
            }
            if (args.isNotEmpty()) {
                config.putValues(args)
                tracker.refresh()
                if (argsForMsg.isNotEmpty()){
                    syncConfigWithWearMsg(argsForMsg)
                }
            }
            return ""
        }

        /**
         * Each station appears under only one prefix: wifi_ for known, vifi_ for visible but not
         * known, and wifi_place_i_j for place stations in neither list. vifi_ indexes follow
         * visibleWifi positions, so skipped known ones leave gaps.
         */
        fun makePlacesMessage(): List<String> {
            val r = mutableListOf("get_places")
            for ((i, v) in knownWifi.withIndex()){
                r.add("wifi_$i=${v.toJson()}")
            }
            for ((i, v) in visibleWifi.withIndex()){
                if (!knownWifi.contains(v)) {
                    r.add("vifi_$i=${v.toJson()}")
                }
            }
            for ((i, place) in places.withIndex()){
                r.add("place_$i=${place.toShortJson()}")
                place.wifi.forEachIndexed { j, v ->
                    if (!knownWifi.contains(v) && !visibleWifi.contains(v)) {
                        r.add("wifi_place_${i}_$j=${v.toJson()}")
                    }
                }
            }
            return r
        }

        /**
         * Replaces the whole place list with the valid place lines and saves it, even when none
         * are valid. The result counts non-blank lines and stored places.
         */
        fun processSetPlacesMessage(lines: List<String>): String {
            log("process set places message")
            val placesRes = mutableListOf<Place>()
            var counter = 0
            for (line in lines) {
                if (line.trim().isEmpty()) {
                    continue
                }
                counter++
                val a = line.split("=", limit = 2)
                val key = a.getOrNull(0) ?: ""
                val data = a.getOrNull(1) ?: ""
                // A line counts only if its key starts with "place" and its value looks like a
                // JSON object.
                if (a.size >= 2 && key.startsWith("place") && (data.startsWith("{") && data.endsWith("}"))) {
                    val place: Place
                    try {
                        place = Place(JSONObject(data))
                    } catch (e: Exception) {
                        wrn("  x: invalid place [$data]")
                        continue
                    }
                    if (place.name.isEmpty() || place.wifi.isEmpty()) {
                        wrn("  x: invalid place [$place]")
                        continue
                    }
                    val wifi = mutableListOf<WifiStation>()
                    // Stations with a BSSID are kept as given. Stations without one act as SSID
                    // references, resolved to every known, then visible, station with that SSID,
                    // with no duplicates.
                    wifi.addAll(place.wifi.filter { it.bssid.isNotEmpty() })
                    val ssids = place.wifi.filter { it.bssid.isEmpty() }.map {it.ssid}
                    for (w in knownWifi.filter { ssids.contains(it.ssid) }){
                        if (!wifi.any{ it == w}) {
                            wifi.add(w)
                        }
                    }
                    for (w in visibleWifi.filter { ssids.contains(it.ssid) }){
                        if (!wifi.any{ it == w}) {
                            wifi.add(w)
                        }
                    }
                    // A place whose stations all fail to resolve is dropped; for example, SSID
                    // "Home" with no known or visible "Home" station.
                    if (wifi.isEmpty()){
                        wrn("  x: known wifis not found for ssids $ssids")
                        continue
                    }
                    place.wifi.clear()
                    place.wifi.addAll(wifi)
                    // Ids are renumbered from 1 in the order the places were accepted.
                    place.id = placesRes.size + 1
                    log("  + $place")
                    placesRes.add(place)
                } else {
                    wrn("  x: invalid line [$line]")
                }
            }
            places.clear()
            places.addAll(placesRes)
            instance.savePlaces()
            val r = "$counter processed, ${placesRes.size} places stored"
            log("  -> $r")
            return r
        }

        /**
         * Merges by name instead of replacing: an existing place with the same name is removed,
         * and the new one is added only if it has stations. A nameless entry is skipped and no
         * SSIDs are resolved.
         */
        fun addPlaces(lines: List<String>): String {
            log("add places")
            val placesRes = mutableListOf<Place>()
            var counter = 0
            for (line in lines) {
                if (line.trim().isEmpty()) {
                    continue
                }
                counter++
                val a = line.split("=", limit = 2)
                val key = a.getOrNull(0) ?: ""
                val data = a.getOrNull(1) ?: ""
                if (a.size >= 2 && key.startsWith("place") && (data.startsWith("{") && data.endsWith("}"))) {
                    val place: Place
                    try {
                        place = Place(JSONObject(data))
                    } catch (e: Exception) {
                        wrn("  x: invalid place [$data]")
                        continue
                    }
                    if (place.name.isEmpty()) {
                        wrn("  x: invalid place [$place]")
                        continue
                    }
                    // Ids are numbered only within this batch, starting at 1.
                    place.id = placesRes.size + 1
                    placesRes.add(place)
                } else {
                    wrn("  x: invalid line [$line]")
                }
            }
            var added = 0
            var removed = 0
            for (place in placesRes){
                places.firstOrNull { it.name == place.name }?.let {
                    removed++
                    log("  - $it")
                    places.remove(it)
                }
                // Sending a place with a known name and no stations therefore deletes that place
                // without adding one.
                if (place.wifi.isEmpty()){
                    log("  x: ${place.name} is empty")
                } else {
                    added++
                    log("  + $place")
                    places.add(place)
                }
            }
            val r = "$counter processed, $added added, $removed removed"
            log("  -> $r")
            // The file is rewritten only when something changed.
            if (added > 0 || removed > 0) {
                instance.savePlaces()
            }
            return r
        }

        /**
         * Config keys that processConfigMessage also passes to syncConfigWithWearMsg.
         */
        private val wearMsgSyncKeys = arrayOf(
            "block_incoming_calls", "is_sms_enabled", "sms_white_list", "sms_quick_answers", "sms_quick_phrases")

        fun isWearMsgSyncKey(key: String): Boolean {
            return wearMsgSyncKeys.contains(key)
        }

        /**
         * Returns true whether or not callWearMsg could deliver the message; the answer is only
         * logged.
         */
        fun syncConfigWithWearMsg(data: Map<String, String>): Boolean {
            log("sync config with WearMsg")
            data.forEach { k, v ->
                if (Platform.isDebug) {
                    log("  $k = $v")
                }
            }
            callWearMsg("WearTrackerSetConfigAction", data) { action, result, answerData ->
                log("sync config result: $answerData")
            }
            return true
        }

        /**
         * Returns false if the target package is not installed or sending fails, and true once the
         * broadcast is sent. resultCallback runs later on the main looper with the final result.
         */
        fun callWearMsg(
            action: String,
            data: Map<String, String>,
            resultCallback: (action: String, result: Int, answerData: Map<String, String>) -> Unit
        ): Boolean {
            log("call WearMsg: action=$action")

            // check exists
            log("check ru.ixsarix.wearmsg")
            try {
                // getPackageInfo throws when the package is missing, which the catch turns into a
                // false return.
                val pInfo = instance.packageManager.getPackageInfo("ru.ixsarix.wearmsg", 0)
                log("  -> ${pInfo.applicationInfo?.className}")
            } catch (e: Exception) {
                err("  x: ${e.message}")
                return false
            }

            // make intent
            val i = Intent(action)
            // An explicit component sends the broadcast only to that receiver class.
            i.component = ComponentName("ru.ixsarix.wearmsg", "ru.ixsarix.wearmsg.common.ActionReceiver")

            // data
            if (data.isNotEmpty()) {
                log("data")
                data.forEach { k, v ->
                    if (Platform.isDebug) {
                        log("  $k = $v")
                    }
                    i.putExtra(k, v)
                }
            }

            // send broadcast
            try {
                log("send broadcast to ru.ixsarix.wearmsg.common.ActionReceiver [${i.action}]")
                // Sent as an ordered broadcast so the receiver can set a result code and extras;
                // the initial code is 0, with no initial data or extras.
                instance.sendOrderedBroadcast(i,null,
                    object : BroadcastReceiver() {
                        override fun onReceive(context: Context, answer: Intent?) {
                            val act = answer?.action ?: ""
                            val ret = when (resultCode) {
                                Activity.RESULT_OK -> "OK"
                                Activity.RESULT_CANCELED -> "CANCELLED"
                                else -> "RESULT[$resultCode]"
                            }
                            val answerData = mutableMapOf<String, String>()
                            // With true this gives an empty bundle instead of null when the
                            // receiver set no extras.
                            val extras = getResultExtras(true)
                            extras.keySet().forEach { key ->
                                if (key == "zip") {
                                    extras.getByteArray(key)?.let {
                                        log("zip: ${it.size} bytes")
                                        if (it.isNotEmpty()) {
                                            File(logDir, "WearMsg.zip").writeBytes(it)
                                            answerData[key] = "WearMsg.zip"
                                        } else {
                                            log("zip: empty")
                                        }
                                    } ?: this.let {
                                        log("zip: no data")
                                    }
                                } else {
                                    // Other extras are read as strings; a missing value becomes
                                    // "".
                                    val x = extras.getString(key) ?: ""
                                    answerData[key] = x
                                }
                            }
                            log("receive broadcast result: $act $ret data=$resultData answerData=${answerData.size}")
                            resultCallback(act, resultCode, answerData)
                        }
                    }, Handler(instance.mainLooper), 0, null, null)
                return true
            } catch (e: Exception) {
                err("  x: ${e.message}")
            }
            return false
        }

        private fun startBand() {}

        fun pingTracker() {
            tracker.ping()
        }

        fun stopBand() {}
    }
}
