/*
 * Runs the tracking cycle. create registers the sensors once. Each start opens a transport picked
 * by the server URL's scheme and reloads the unsent messages from disk. loop is then called
 * repeatedly and returns the seconds to wait before the next call, and stop closes the transport
 * and records whether the tracker sleeps until a next run. Each message lives both in an in-memory
 * queue and in its own JSON file. Only the queue head is sent, and only an accepted answer removes
 * a message from both. Sensor and status changes are rebroadcast to the app's screens.
 */
package ru.ixsarix.weartracker.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject
import ru.ixsarix.lib.format
import ru.ixsarix.lib.hasLatLon
import ru.ixsarix.weartracker.common.sensor.BaseStationSensor
import ru.ixsarix.weartracker.common.sensor.BatterySensor
import ru.ixsarix.weartracker.common.sensor.HeartRateSensor
import ru.ixsarix.weartracker.common.sensor.LocationSensor
import ru.ixsarix.weartracker.common.sensor.OnBodySensor
import ru.ixsarix.weartracker.common.sensor.PlaceSensor
import ru.ixsarix.weartracker.common.sensor.StepCounterSensor
import ru.ixsarix.weartracker.common.sensor.TemperatureSensor
import ru.ixsarix.weartracker.common.sensor.WearSensor
import ru.ixsarix.weartracker.common.sensor.WearSensorManager
import ru.ixsarix.weartracker.common.sensor.WifiSensor
import ru.ixsarix.weartracker.common.transport.ApiTransport
import ru.ixsarix.weartracker.common.transport.UdpTransport
import ru.ixsarix.weartracker.common.transport.WearTransport

/**
 * The tracker: keeps the sensors running, and in each run (start, loop..., stop) builds a
 * TrackerMessage from them and sends it, with the unsent ones before it, to tracking_server:
 * http(s) through ApiTransport, udp:// and udps:// through UdpTransport. Every message is kept as
 * a JSON file in messages/ until the server accepts it.
 */
open class TrackerTracker {
    private val logTag = "${TrackerApp.appTag}.Tracker"
    private fun log(msg: String) = TrackerApp.logger.i(logTag, msg)
    private fun err(msg: String) = TrackerApp.logger.e(logTag, msg)

    /**
     * Getters re-read TrackerApp on each use, so no copy of the context or config is held here.
     */
    private val context: Context get() = TrackerApp.instance
    private val config get() = TrackerApp.config
    /**
     * One file per message, named by getJsonFileName: addMessage writes it, send deletes it once
     * the server accepts the message, and restoreMessages reloads what is left at every start.
     */
    private val messageDir get() = File(context.dataDir, "messages")

    /**
     * Set only by create; destroy, refresh and ping use it unguarded, so create must run first,
     * while stop checks isInitialized.
     */
    private lateinit var sensorManager: WearSensorManager
    /**
     * Null outside a run, and also during a run whose transport failed to start; loop then still
     * queues and stores messages but sends none.
     */
    private var transport: WearTransport? = null
    /**
     * send's callback removes from it on the transport's thread (ApiTransport answers on a thread
     * of its own) while loop adds and peeks, hence a concurrent queue.
     */
    private val queue = ConcurrentLinkedQueue<TrackerMessage>()

    private var status = TrackerStatus()
    /**
     * Start of the current run in ms, used only to measure the wait for a first fix against
     * fixTimeout.
     */
    private var runStarted = 0L
    /**
     * 0 means no message has been made in this run yet, which forces one on the next loop.
     */
    private var lastMessage = 0L
    /**
     * Set by the first rejected or unanswered request; loop then sends nothing more until the next
     * start resets it.
     */
    private var runFailed = false
    private var sendInterval = 30
    private var fixTimeout = 60

    var isStarted = false
        private set

    // a request waits for its answer
    val isLocked: Boolean get() = transport?.isLocked() == true

    val inPlace: Place? get() = TrackerApp.inPlace

    fun create() {
        log("create")
        sensorManager = WearSensorManager(context, SensorUpdateFunction(this))
        sensorManager.restore()
        sensorManager.start()
    }

    fun destroy() {
        log("destroy")
        stop(0)
        sensorManager.stop()
    }

    /**
     * Begins a run: messages every [sendInterval] s while tracking continuously; the first one
     * waits up to [fixTimeout] s for a location when there is none yet.
     */
    fun start(sendInterval: Int, fixTimeout: Int): Boolean {
        // The run goes on even when permissions are missing; the screens only get a ":permissions"
        // broadcast listing them. Always returns true.
        log("start")
        this.sendInterval = sendInterval
        this.fixTimeout = fixTimeout
        val need = TrackerConstants.wearPermissions.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (need.isNotEmpty()) {
            broadcast(":permissions", need.joinToString(",")) { putExtra("need", need.toTypedArray()) }
        }
        val url = config.trackingServer
        val t = if (url.startsWith("udp://") || url.startsWith("udps://")) UdpTransport(context) else ApiTransport(context)
        transport = try {
            t.start(url)
            t
        } catch (e: Exception) {
            err("transport: ${e.message}")
            // A failed transport start shows as status 1, "unavailable", for the whole run.
            status = status.copy(isOnline = false, requestStatus = 1)
            null
        }
        sensorManager.start(true)
        // Replaces the queue with what is on disk, so messages from earlier runs and from sos are
        // sent first.
        restoreMessages()
        runStarted = System.currentTimeMillis()
        lastMessage = 0L
        runFailed = false
        isStarted = true
        status = status.copy(isStarted = true, isSleep = false, sleepUntil = 0)
        // Asks for a fresh fix so that the first message, which loop may hold back for up to
        // fixTimeout, can carry a location.
        find<LocationSensor>()?.getCurrentLocation()
        broadcastStatus()
        return true
    }

    /**
     * One step of the run; returns the seconds until the next step.
     */
    fun loop(): Int {
        sensorManager.processSensors()
        val now = System.currentTimeMillis()
        // For example, with continuous tracking off and a speed above 5, nextPeriod gives
        // config.fastPeriod.
        val period = if (config.continuouslyTracking) sendInterval else nextPeriod()
        if (lastMessage == 0L || now - lastMessage >= period * 1000L) {
            val location = find<LocationSensor>()
            // The first message of a run waits for a fix in 5 s steps: with fixTimeout 60, a call
            // at 58 s returns 5, and one at 63 s sends without a location.
            if (lastMessage == 0L && location != null && location.isActive && !location.available
                && now - runStarted < fixTimeout * 1000L) {
                return 5
            }
            // nothing else polls the cells
            find<BaseStationSensor>()?.updateBaseStations()
            addMessage(makeMessage())
            // The period counts from when the message was made, not from when it was sent.
            lastMessage = now
        }
        // The transport is read once, so the checks and the send below use the same object.
        val t = transport
        if (t != null && !runFailed) {
            if (t.isLocked()) return 1
            // peek, not poll: the head stays queued until the callback removes it. One send per
            // step, with 1 s steps until the queue is empty or a request fails.
            queue.peek()?.let {
                send(t, it)
                return 1
            }
        }
        // With nothing left to send, or sending stopped, the caller waits a full period.
        return period
    }

    fun stop(interval: Int) {
        log("stop: $interval")
        isStarted = false
        transport?.stop()
        transport = null
        // Sensor state and stats are saved on each stop, including the one from destroy.
        if (::sensorManager.isInitialized) sensorManager.save()
        TrackerApp.stat.save()
        val sleeps = interval > 0 && config.isTrackingEnabled // with tracking off no alarm wakes it
        // The status isStarted stays true while asleep, though the field isStarted is false.
        // isSleep also needs the last request not to have failed: stop(300) after an accepted
        // answer gives sleepUntil = now + 300000. stop(0) clears all three.
        status = status.copy(isStarted = sleeps, isSleep = sleeps && status.requestStatus <= 0,
            sleepUntil = if (sleeps) System.currentTimeMillis() + interval * 1000L else 0L)
        broadcastStatus()
    }

    // settings changed: the sensors register anew; the next run takes the new server
    fun refresh() {
        log("refresh")
        // Stopping and starting the manager makes each sensor register again with the current
        // settings.
        sensorManager.stop()
        sensorManager.start()
        broadcastStatus()
    }

    // a screen asks: sensors that could not register (a permission since granted) try again
    fun ping() {
        sensorManager.start(true)
        sensorManager.processSensors()
        broadcastStatus()
    }

    // an event such as SOS goes out in a message of its own
    fun sos(event: String) {
        log("sos: $event")
        // An empty event becomes "sos". The message is queued and stored even with no run going,
        // and the started tracker sends it with the rest.
        addMessage(makeMessage(event.ifEmpty { "sos" }))
        TrackerApp.startTracker()
    }

    fun broadcastSensor(type: Int) {
        // Type 0 rebroadcasts every sensor; any other value only sensors of that type.
        TrackerApp.sensors.filter { type == 0 || it.type == type }.forEach { onSensorUpdate(it) }
    }

    fun broadcastStatus() {
        // isEnabled is filled from the config at broadcast time and is never kept in status.
        val s = status.copy(isEnabled = config.isTrackingEnabled)
        broadcast(":status", s.getStateText(context)) {
            putExtra("started", s.isStarted)
            putExtra("online", s.isOnline)
            putExtra("requestStatus", s.requestStatus)
            putExtra("lastRequest", s.lastRequest)
            putExtra("sleep", s.isSleep)
            putExtra("sleepUntil", s.sleepUntil)
        }
    }

    fun broadcastLocation() {
        find<LocationSensor>()?.let { broadcast(":sensor", it.toString()) { putExtra("type", it.type) } }
    }

    fun makeStatusMessage(cmd: String): String {
        val s = status.copy(isEnabled = config.isTrackingEnabled)
        // One line of ';'-separated key=value pairs, for example
        // "status;src=sms;enabled=true;...", as SmsCommand returns it.
        return "status;src=$cmd;enabled=${s.isEnabled};started=${s.isStarted};online=${s.isOnline};" +
            "requestStatus=${s.requestStatus};lastRequest=${s.lastRequest};sleep=${s.isSleep};" +
            "sleepUntil=${s.sleepUntil};state=${s.state};text=${s.getStateText(context)}"
    }

    fun makeSensorMessage(sensor: WearSensor): String {
        // val is the sensor's toString; a LocationSensor with a location also gets lat and lon to
        // 6 decimals.
        val sb = StringBuilder("sensor;type=${sensor.type};typeString=${sensor.stringType};val=$sensor;time=${sensor.updateTime}")
        if (sensor is LocationSensor) sensor.location?.let {
            sb.append(";lat=${it.latitude.format(6)};lon=${it.longitude.format(6)}")
        }
        return sb.toString()
    }

    fun onSensorUpdate(sensor: WearSensor) {
        when (sensor) {
            is LocationSensor -> sensor.location?.let { sensor.vector.update(it) }
            is WifiSensor -> updatePlace(sensor)
        }
        broadcast(":sensor", sensor.toString()) { putExtra("type", sensor.type) }
    }

    private fun updatePlace(wifi: WifiSensor) {
        val app = TrackerApp.instance
        app.updateVisibleWifi(wifi.wifiStations.toList())
        // An empty connected station counts as none, and whereIam then gets null.
        val connected = wifi.wifiConnected?.takeIf { it.isNotEmpty() }
        connected?.let { app.updateKnownWifi(WifiStation(it)) }
        val place = app.whereIam(connected)?.name ?: ""
        val sensor = find<PlaceSensor>() ?: return
        // The ":place" broadcast goes out only when the name changes; leaving every place sets "".
        if (sensor.place != place) {
            sensor.place = place
            broadcast(":place", place)
        }
    }

    private fun nextPeriod(): Int {
        // With no location sensor the speed counts as 0, so only charging can pick the fast
        // period.
        val moving = (find<LocationSensor>()?.vector?.speed ?: 0f) > 5f
        val charging = config.fastOnCharge && find<BatterySensor>()?.isCharging == true
        return if (moving || charging) config.fastPeriod else config.trackingPeriod
    }

    private fun makeMessage(event: String = ""): TrackerMessage {
        val location = find<LocationSensor>()
        // Without an available battery reading, battery is 0 and charge is "", and params then
        // leaves both out.
        val battery = find<BatterySensor>()?.takeIf { it.available }
        val steps = find<StepCounterSensor>()
        return TrackerMessage(
            location = location?.location,
            vector = location?.vector?.takeIf { it.available },
            onBody = find<OnBodySensor>()?.onBody ?: -1,
            heartRate = find<HeartRateSensor>()?.intValue ?: 0,
            stepCount = steps?.stepCounter ?: 0,
            stepRate = steps?.stepRate ?: 0,
            temperature = find<TemperatureSensor>()?.intValue ?: 0,
            battery = battery?.level ?: 0,
            charge = battery?.isCharging?.toString() ?: "",
            event = event,
            bs = find<BaseStationSensor>()?.toString() ?: "",
            wifi = find<WifiSensor>()?.toString(200) ?: "",
            place = find<PlaceSensor>()?.place ?: "",
        )
    }

    private fun addMessage(msg: TrackerMessage) {
        log("message: $msg")
        // The message is queued even if writing its file fails; it then survives only until the
        // next start clears the queue.
        queue.add(msg)
        try {
            messageDir.mkdirs()
            File(messageDir, msg.getJsonFileName()).writeText(msg.toJSONObject().toString())
        } catch (e: Exception) {
            err("save message: ${e.message}")
        }
    }

    private fun restoreMessages() {
        queue.clear()
        // list() is null when the directory does not exist, leaving the queue empty.
        messageDir.list()?.sortedWith(RestoreMessagesComparator())?.forEach { fn ->
            val f = File(messageDir, fn)
            try {
                queue.add(TrackerMessage(fn, JSONObject(f.readText())))
            } catch (e: Exception) {
                err("restore $fn: ${e.message}")
                // A file that cannot be read or parsed is deleted, so it cannot stall every later
                // start.
                f.delete()
            }
        }
        log("messages to send: ${queue.size}")
    }

    private fun send(t: WearTransport, msg: TrackerMessage) {
        // The callback runs on the transport's thread, not on the caller's.
        t.sendMessage(params(msg)) { code, result ->
            val requestStatus = requestStatus(code)
            log("answer: $code $result -> $requestStatus")
            // the status first: a failed run stops as soon as runFailed is set
            status = status.copy(isOnline = requestStatus == 0, requestStatus = requestStatus,
                lastRequest = System.currentTimeMillis())
            if (requestStatus == 0) {
                // Removes this message, not whatever is at the head now.
                queue.remove(msg)
                File(messageDir, msg.getJsonFileName()).delete()
                TrackerApp.stat.incMessages()
            } else {
                runFailed = true
            }
            broadcastStatus()
        }
    }

    // the OsmAnd protocol's names, with the watch's own values
    private fun params(msg: TrackerMessage): Map<String, String> {
        // Seconds, not ms: a timestamp of 5_000 ms is sent as "5".
        val p = linkedMapOf("id" to config.deviceId, "timestamp" to (msg.timestamp / 1000).toString())
        msg.location?.takeIf { it.hasLatLon() }?.let {
            p["lat"] = it.latitude.format(6)
            p["lon"] = it.longitude.format(6)
            if (it.hasAccuracy()) p["accuracy"] = it.accuracy.format(1)
            if (it.hasAltitude()) p["altitude"] = it.altitude.format(1)
            // Speed is scaled by 1.943844 before formatting: 10 becomes "19.4".
            if (it.hasSpeed()) p["speed"] = (it.speed * 1.943844f).format(1)
            if (it.hasBearing()) p["bearing"] = it.bearing.format(0)
        }
        // Each optional field is left out when it is 0 or empty; a temperature below 0 is still
        // sent.
        if (msg.battery > 0) p["batt"] = msg.battery.toString()
        if (msg.charge.isNotEmpty()) p["charge"] = msg.charge
        if (msg.heartRate > 0) p["heartRate"] = msg.heartRate.toString()
        if (msg.stepCount > 0) {
            p["steps"] = msg.stepCount.toString()
            p["stepRate"] = msg.stepRate.toString()
        }
        if (msg.temperature != 0) p["temp"] = msg.temperature.toString()
        if (msg.onBody >= 0) p["onBody"] = msg.onBody.toString()
        if (msg.bs.isNotEmpty()) p["bs"] = msg.bs
        if (msg.wifi.isNotEmpty()) p["wifi"] = msg.wifi
        if (msg.place.isNotEmpty()) p["place"] = msg.place
        if (msg.event.isNotEmpty()) p["event"] = msg.event
        return p
    }

    private fun broadcast(msg: String, txt: String, extras: Intent.() -> Unit = {}) {
        // setPackage keeps the broadcast within this app.
        context.sendBroadcast(Intent("WearTracker Broadcast Message").setPackage(context.packageName)
            .putExtra("msg", msg).putExtra("txt", txt).apply(extras))
    }

    /**
     * The first registered sensor of type T, or null when there is none.
     */
    private inline fun <reified T : WearSensor> find(): T? = TrackerApp.sensors.firstOrNull { it is T } as T?

    companion object {
        /**
         * TrackerStatus.requestStatus of a server answer: 0 accepted, 1 unavailable (no answer),
         * 2 URL not found, 3 device id not found, 9 server error.
         */
        fun requestStatus(code: Int?): Int = when (code) {
            // null (no answer) and 0 both count as unavailable. Worked cases: 204 gives 0, 401
            // gives 3, and 302 or 500 give 9.
            null, 0 -> 1
            in 200..299 -> 0
            404 -> 2
            400, 401, 403 -> 3
            else -> 9
        }
    }
}
