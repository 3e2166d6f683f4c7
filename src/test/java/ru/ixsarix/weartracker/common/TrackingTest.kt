/*
 * End-to-end Robolectric tests of tracking passes. A tracking-enabled app from trackingUser sends
 * messages to a local TrackingServer over HTTP, UDP or UDPS, or to a hand-made UDP peer. The tests
 * check the sent fields, the next alarm, the messages directory, the statistics and the request
 * status. run() starts the tracker and waits for the pass to end, so each assertion after it sees
 * a finished pass.
 */
package ru.ixsarix.weartracker.common

import android.app.AlarmManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.telephony.TelephonyManager
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import ru.ixsarix.weartracker.WearApp
import ru.ixsarix.weartracker.WearService
import ru.ixsarix.weartracker.awaitRun
import ru.ixsarix.weartracker.battery
import ru.ixsarix.weartracker.simulateFix
import ru.ixsarix.weartracker.endTracking
import ru.ixsarix.weartracker.trackingUser
import server.TrackingServer

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * This is a var because tests close the server and create a new one in its place.
     */
    private var server = TrackingServer(setOf("watch-1"))

    @After
    fun tearDown() = endTracking(server)

    /**
     * By default the app sends to the server's /osmand path; before lets a test set up battery,
     * sensors or cells inside trackingUser.
     */
    private fun tracking(url: String = "http://127.0.0.1:${server.httpPort}/osmand", before: (WearApp) -> Unit = {}) =
        trackingUser(server, url, before).also { TrackerApp.config.isTrackingEnabled = true }

    private fun run(app: WearApp) {
        TrackerApp.startTracker()
        awaitRun(app)
    }

    /**
     * Gives the seconds until the next alarm clock, rounded: adding 500 ms before the integer
     * division turns 299 600 ms into 300.
     */
    private fun alarmIn(app: WearApp) =
        (app.getSystemService(AlarmManager::class.java).nextAlarmClock.triggerTime - System.currentTimeMillis() + 500) / 1000

    @Test
    fun workerRunSendsEverySensorAndSleepsTheNormalPeriod() {
        val types = listOf(Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_HEART_RATE, Sensor.TYPE_AMBIENT_TEMPERATURE,
            Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT)
        // Battery, sensors and one registered GSM cell (MCC 250, MNC 01, LAC 7, CID 42) are set
        // before tracking starts.
        val app = tracking { app ->
            battery(app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING)
            val sm = shadowOf(app.getSystemService(SensorManager::class.java))
            types.forEach { sm.addSensor(ShadowSensor.newInstance(it)) }
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                    .setMcc("250").setMnc("01").setLac(7).setCid(42).build()).build()))
        }
        val sm = app.getSystemService(SensorManager::class.java)
        // Events go out as steps 1000, heart rate 72, temperature 23, on-body 1, then steps 1200;
        // the steps field expected below is 1200 − 1000 = 200.
        listOf(1000f, 72f, 23f, 1f, 1200f).zip(types + Sensor.TYPE_STEP_COUNTER).forEach { (value, type) ->
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), floatArrayOf(value)).build())
        }
        run(app)
        val fields = server.received.single().fields
        // Latitude and longitude are sent with six decimals.
        assertEquals("55.750000" to "37.610000", fields["lat"] to fields["lon"])
        assertEquals(listOf("80", "false", "200", "72", "23", "1"),
            listOf("batt", "charge", "steps", "heartRate", "temp", "onBody").map { fields[it] })
        assertTrue(fields["bs"]!!.contains(",250,01,7,42,"))
        // The battery is discharging, so the next alarm uses the normal 300 s period.
        assertEquals(300, alarmIn(app).toInt())
        assertEquals(1, TrackerApp.stat.messages)
        // A sent message leaves no file in the messages directory.
        assertEquals(0, File(app.dataDir, "messages").list()!!.size)
    }

    @Test
    fun serviceThreadSendsOverUdpAndUdpsThenTheFastPeriodWhileCharging() {
        // Both schemes are sent to the server's UDP port, and the server records "udp" as the way
        // each message came in.
        for (scheme in listOf("udp", "udps")) {
            val app = tracking("$scheme://127.0.0.1:${server.udpPort}") {
                battery(it, 50, BatteryManager.BATTERY_STATUS_CHARGING)
            }
            TrackerApp.config.isServiceEnabled = true
            // Charging with fastOnCharge should make the alarm use fastPeriod 120 rather than
            // trackingPeriod 600.
            TrackerApp.config.fastOnCharge = true
            TrackerApp.config.trackingPeriod = 600
            TrackerApp.config.fastPeriod = 120
            TrackerApp.startService()
            // Creating the service from the queued intent sets TrackerService.isStarted.
            Robolectric.buildService(WearService::class.java, shadowOf(app).nextStartedService).create()
            assertTrue(TrackerService.isStarted)
            run(app)
            assertEquals(listOf("udp"), server.received.map { it.via })
            assertEquals("true", server.received.single().fields["charge"])
            assertEquals(120, alarmIn(app).toInt())
            server.received.clear()
            // The started flag is reset so that the next scheme starts the service again.
            TrackerService.isStarted = false
        }
    }

    @Test
    fun udpAnswerValuesAreDecodedOnce() {
        val peer = DatagramSocket(0, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { // a server whose answer carries an encoded percent sign
            val packet = DatagramPacket(ByteArray(8_000), 8_000).also { peer.receive(it) }
            // The reply echoes the request's X-Request-Id so the app can match the answer to its
            // request.
            val id = String(packet.data, 0, packet.length).substringAfter("X-Request-Id: ").substringBefore("\n")
            // Decoding "100%25+sent" once gives "100% sent"; decoding that again would meet a "%"
            // that starts no valid escape.
            val reply = "X-Request-Id: $id\nX-Result-Code: 200\n\nresult=ok&note=100%25+sent".toByteArray()
            peer.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
        val app = tracking("udp://127.0.0.1:${peer.localPort}")
        run(app)
        peer.close()
        // The answer is accepted: the message file is removed and counted as sent.
        assertEquals(0, File(app.dataDir, "messages").list()!!.size)
        assertEquals(1, TrackerApp.stat.messages)
    }

    @Test
    fun unsentMessagesAreKeptAndResentInOrderWhenTheServerIsBack() {
        val port = server.httpPort
        // With the server closed, both passes fail, so each message stays on disk.
        server.close()
        val app = tracking("http://127.0.0.1:$port/osmand")
        run(app)
        // A fix 20 s later gives the second pass a new position, 55.80.
        simulateFix(app, 55.80, 37.70, time = System.currentTimeMillis() + 20_000)
        run(app)
        assertEquals(2, File(app.dataDir, "messages").list()!!.size)
        server = TrackingServer(setOf("watch-1"), httpPort = port)
        run(app)
        // After the restart, one pass sends the stored messages oldest first and then its own
        // message at the latest fix: 55.75, 55.80, 55.80.
        assertEquals(listOf("55.750000", "55.800000", "55.800000"), server.received.map { it.fields["lat"] })
        assertEquals(0, File(app.dataDir, "messages").list()!!.size)
    }

    @Test
    fun serverAnswersSetTheRequestStatus() {
        val record = File.createTempFile("record", "")
        // Each server URL is paired with the request status expected from it.
        val cases = listOf(
            "http://127.0.0.1:${server.httpPort}/wrong" to 2,
            "http://127.0.0.1:${server.httpPort}/osmand" to 3,
        )
        var app = tracking(cases[0].first)
        val statuses = mutableListOf<Int>()
        // Records requestStatus from every status broadcast that carries one.
        val receiver = ru.ixsarix.lib.BroadcastProcessor {
            if (it.getStringExtra("msg") == ":status" && it.hasExtra("requestStatus")) statuses.add(it.getIntExtra("requestStatus", 0))
        }
        app.registerReceiver(receiver, android.content.IntentFilter("WearTracker Broadcast Message"), android.content.Context.RECEIVER_NOT_EXPORTED)
        run(app)
        TrackerApp.config.trackingServer = cases[1].first
        // The second case uses the working path with device id watch-2.
        TrackerApp.config.deviceId = "watch-2"
        run(app)
        server.close()
        // This server accepts watch-2, but it cannot store the message, which is expected to give
        // status 9.
        server = TrackingServer(setOf("watch-2"), recordFile = record.parentFile) // cannot store: a directory
        TrackerApp.config.trackingServer = "http://127.0.0.1:${server.httpPort}/osmand"
        run(app)
        // Zeros and repeats are dropped, which leaves one status per case, in order.
        assertEquals(listOf(2, 3, 9), statuses.filter { it > 0 }.distinct())
        record.delete()
    }
}
