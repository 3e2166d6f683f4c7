/*
 * Runs the watch side of the tracker. On creation it marks the app as a watch, registers nine
 * sensors, creates a WearTracker and attaches one message listener to the Wearable message client.
 * Messages on the app's path are parsed as space-separated commands. Each non-empty command
 * records its sender as the peer node and stamps the time, and every reply goes back through
 * sendWearMessage, which sends only while that peer was heard from within the last three minutes.
 * Service start and stop are passed on to WearService.
 */
package ru.ixsarix.weartracker

import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable

import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.sensor.BaseStationSensor
import ru.ixsarix.weartracker.common.sensor.BatterySensor
import ru.ixsarix.weartracker.common.sensor.HeartRateSensor
import ru.ixsarix.weartracker.common.sensor.LocationSensor
import ru.ixsarix.weartracker.common.sensor.OnBodySensor
import ru.ixsarix.weartracker.common.sensor.PlaceSensor
import ru.ixsarix.weartracker.common.sensor.StepCounterSensor
import ru.ixsarix.weartracker.common.sensor.TemperatureSensor
import ru.ixsarix.weartracker.common.sensor.WifiSensor

class WearApp : TrackerApp() {

    private fun log(msg: String) {
        logger.i(logTag, msg)
    }

    private val logTag = "${TrackerApp.appTag}.WearApp"
    private var wearMessageClient: MessageClient? = null
    // the one listener that is added, and removed again
    private val wearMessageListener = MessageClient.OnMessageReceivedListener { onWearMessage(it) }
    /**
     * Node id of the last sender of a non-empty command; it stays empty until one arrives.
     */
    private var wearPeerNodeId = ""
    /**
     * Epoch milliseconds of that message; 0 means none yet, which getWearPeerNodeAge reports as
     * -1.
     */
    private var wearPeerNodeUpdated = 0L
    /**
     * Peer freshness limit in seconds: 3 * 60 = 180.
     */
    private val wearPeerNodeMaxAge = 3 * 60
    /**
     * Whole seconds since the peer was stamped, so a stamp 125400 ms ago gives 125; a clock set
     * back gives a negative age, which the range checks treat like -1.
     */
    private fun getWearPeerNodeAge(): Long {
        if (wearPeerNodeUpdated == 0L) return -1
        return (System.currentTimeMillis() - wearPeerNodeUpdated) / 1000
    }
    /**
     * True only with a known peer whose age lies in 0..180 seconds, the same test sendWearMessage
     * applies inline.
     */
    private val wearPeerNodeAvailable: Boolean get() {
        if (wearPeerNodeId.isEmpty()) return false
        val age = getWearPeerNodeAge()
        if (age !in 0..wearPeerNodeMaxAge) return false
        return true
    }

    override fun onCreate() {
        // These are assigned ahead of super.onCreate(), so they already hold these values when the
        // base setup runs.
        versionName = BuildConfig.VERSION_NAME
        isWatch = true
        serviceActivityClass = MainActivity::class.java
        super.onCreate()

        // The "sensor" command walks this list in this order.
        sensors.add(BatterySensor())
        sensors.add(LocationSensor())
        sensors.add(BaseStationSensor())
        sensors.add(WifiSensor())
        sensors.add(PlaceSensor())
        sensors.add(StepCounterSensor())
        sensors.add(HeartRateSensor())
        sensors.add(TemperatureSensor())
        sensors.add(OnBodySensor())

        tracker = WearTracker()
        tracker.create()

        log("get wear message client")
        wearMessageClient = Wearable.getMessageClient(this)
        // Removing before adding keeps the listener from being registered twice.
        wearMessageClient?.removeListener(wearMessageListener)
        wearMessageClient?.addListener(wearMessageListener)
    }

    override fun onTerminate() {
        super.onTerminate()
        wearMessageClient?.removeListener(wearMessageListener)
    }

    override fun startServiceInt() {
        WearService.start(this)
    }

    override fun stopServiceInt() {
        WearService.stop(this)
    }

    private fun onWearMessage(messageEvent: MessageEvent) {
        // Messages on any other path are dropped without touching the peer.
        if (!messageEvent.path.equals("/ru.ixsarix.weartracker/message")) return
        val text = String(messageEvent.data)
        log("wear message: $text")
        // "sensor 5" splits into command "sensor" and argument "5"; an empty payload yields one
        // empty part, so the command is empty.
        val parts = text.split(" ")
        val command = parts.getOrNull(0) ?: ""
        if (command.isEmpty()) {
            log("  -> empty")
            return
        }
        // Only a non-empty command refreshes the peer, so the reply and any sensor messages go to
        // this sender.
        wearPeerNodeId = messageEvent.sourceNodeId
        wearPeerNodeUpdated = System.currentTimeMillis()
        val answer = when (command) {
            "status" -> tracker.makeStatusMessage("cmd")
            "sensor" -> {
                // With no second word, or one that is no number, the type is 0, which selects every
                // sensor.
                val type = parts.getOrNull(1)?.toIntOrNull() ?: 0
                // Each matching available sensor sends its own message at once, apart from the
                // answer returned below.
                sensors.forEach { sensor ->
                    if (type == 0 || type == sensor.type) {
                        //noinspection MissingPermission
                        if (sensor.available) sendWearMessage(tracker.makeSensorMessage(sensor))
                    }
                }
                // Only the all-sensors request adds a place line, and only while the tracker is in
                // a place; otherwise the answer is empty and nothing more is sent.
                if (type == 0 && tracker.inPlace != null) {
                    val place = tracker.inPlace
                    "place;place=${place?.name}"
                } else ""
            }
            "place" -> {
                val place = tracker.inPlace
                "place;place=${place?.name}"
            }
            "get_config" -> makeConfigMessage().joinToString(";")
            "get_places" -> makePlacesMessage().joinToString(";")
            "set_config" -> processConfigMessage(parts).ifEmpty { "set_config ok" }
            "set_places" -> processSetPlacesMessage(parts).ifEmpty { "set_places ok" }
            else -> "$command;error=unknown command;"
        }
        if (answer.isNotEmpty()) sendWearMessage(answer)
    }

    private fun sendWearMessage(msg: String) {
        val wearPeerNodeInfo = "send wear message to [${wearPeerNodeId}]: $msg"
        if (wearPeerNodeId.isEmpty()) {
            log("$wearPeerNodeInfo -> no wear peer known")
        } else if (getWearPeerNodeAge() !in 0..wearPeerNodeMaxAge) {
            log("$wearPeerNodeInfo -> wear peer outdated")
        } else {
            val client = wearMessageClient
            if (client == null) log("  x: wear message client not assigned")
            else client.sendMessage(wearPeerNodeId, "/ru.ixsarix.weartracker/message", msg.toByteArray())
                .addOnSuccessListener { log("$wearPeerNodeInfo -> ok: $it") }
                .addOnFailureListener { log("$wearPeerNodeInfo -> X: $it") }
        }
    }
}
