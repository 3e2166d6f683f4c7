package ru.ixsarix.weartracker.common

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.telecom.Call
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowToast
import ru.ixsarix.weartracker.MainActivity
import ru.ixsarix.weartracker.WearApp
import ru.ixsarix.weartracker.grantAll
import ru.ixsarix.weartracker.idle
import ru.ixsarix.weartracker.orderedBroadcast
import ru.ixsarix.weartracker.simulateFix
import ru.ixsarix.weartracker.wearApp

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val home = """place_0={"name":"Home","wifi":[{"ssid":"\"home\""}]}"""

    private fun located(): WearApp = wearApp().also {
        grantAll(it)
        TrackerApp.tracker.refresh()
        simulateFix(it, 55.75, 37.61)
        it.updateVisibleWifi(listOf(WifiStation("\"home\"", "aa:aa:aa:aa:aa:01")))
    }

    @Test
    fun phoneCommandsAreAnsweredToARecentPeer() {
        val app = located()
        // the companion app is installed: SMS settings go to it
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ru.ixsarix.wearmsg" })
        val client = Wearable.getMessageClient(app)
        fun phone(text: String): List<String> {
            client.sent.clear()
            client.deliver("phone-1", "/ru.ixsarix.weartracker/message", text.toByteArray())
            idle()
            assertTrue(client.sent.all { it.nodeId == "phone-1" })
            return client.sent.map { String(it.data) }
        }
        assertTrue(phone("status").single().startsWith("status;src=cmd;enabled=false;started=false;"))
        assertEquals(listOf("sensor;type=100002;typeString=android.location;val=55.7500, 37.6100;"),
            phone("sensor 100002").map { it.substringBefore("time=") })
        assertEquals(listOf("100001", "100002"), phone("sensor").map { it.substringAfter("type=").substringBefore(";") })
        assertEquals(listOf("100001", "100002"), phone("sensor all").map { it.substringAfter("type=").substringBefore(";") })
        assertEquals(listOf("place;place=null"), phone("place"))
        assertTrue(phone("get_config").single().startsWith("get_config;is_watch=true;device_id=;device_version=1.2.11.W;"))

        assertEquals(listOf("set_config ok"), phone("set_config tracking_period=600 sms_white_list=%2B7900,112"))
        assertEquals(600, TrackerApp.config.trackingPeriod)
        val sync = shadowOf(app).broadcastIntents.last { it.action == "WearTrackerSetConfigAction" }
        assertEquals("+7900,112", sync.getStringExtra("sms_white_list"))

        assertEquals(listOf("2 processed, 1 places stored"), phone("set_places $home"))
        assertEquals(listOf("\"home\":aa:aa:aa:aa:aa:01"), TrackerApp.places.single().wifi.map { it.uid })
        assertTrue(phone("get_places").single().contains(";place_0={\"name\":\"Home\""))
        assertEquals(listOf("foo;error=unknown command;"), phone("foo"))
        assertEquals(emptyList<String>(), phone(""))
        client.deliver("phone-2", "/other/path", "status".toByteArray())
        assertEquals(emptyList<String>(), client.sent)

        // a reply goes out only while the last command is younger than 180 s
        val updated = WearApp::class.java.getDeclaredField("wearPeerNodeUpdated").apply { isAccessible = true }
        val send = WearApp::class.java.getDeclaredMethod("sendWearMessage", String::class.java).apply { isAccessible = true }
        updated.setLong(app, System.currentTimeMillis() - 181_000)
        send.invoke(app, "late")
        assertEquals(emptyList<String>(), client.sent.map { String(it.data) })
        updated.setLong(app, System.currentTimeMillis() - 170_000)
        send.invoke(app, "in time")
        assertEquals(listOf("in time"), client.sent.map { String(it.data) })
    }

    private fun sms(app: WearApp, from: String, cmd: String, vararg args: String): String? {
        val intent = Intent("WearTrackerSmsCommand").putExtra("src", from).putExtra("cmd", cmd)
        args.forEachIndexed { k, a -> intent.putExtra("arg$k", a) }
        val (code, extras) = orderedBroadcast(app, intent)
        return if (code == Activity.RESULT_OK) extras?.getString("answer") else null
    }

    @Test
    fun smsCommandsAnswerOnlyAListedNumberWhileEnabled() {
        val app = located()
        TrackerApp.config.smsWhiteList = "+7 900 123-45-67"
        assertNull(sms(app, "+79001234567", "status"))
        TrackerApp.config.isSmsEnabled = true
        assertNull(sms(app, "+79990000000", "status"))
        assertNull(sms(app, "+79001234567", ""))
        assertTrue(sms(app, "+79001234567", "STATUS")!!.startsWith("status;src=sms;"))
        assertEquals("location;55.7500,37.6100", sms(app, "79001234567", "location"))
        assertEquals("set_config ok", sms(app, "+79001234567", "set_config", "tracking_period=900", "use_places=true"))
        assertEquals(900 to true, TrackerApp.config.trackingPeriod to TrackerApp.config.usePlaces)
        assertEquals("1 processed, 1 added, 0 removed", sms(app, "+79001234567", "add_places",
            """place_0={"name":"Work","wifi":[{"ssid":"w","bssid":"bb"}]}"""))
        assertEquals("place;place=", sms(app, "+79001234567", "place"))
        assertTrue(sms(app, "+79001234567", "get_config")!!.contains(";tracking_period=900;"))
        assertEquals("foo;error=unknown command;", sms(app, "+79001234567", "foo"))
    }

    @Test
    fun callsAreRejectedWhileBlockingIsOnAndTheMainScreenTellsIt() {
        val app = wearApp()
        TrackerApp.config.isPolicyConfirmed = true
        TrackerApp.config.isFirstLaunch = false
        TrackerApp.config.blockIncomingCalls = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(CallService::class.java).create().get()
        // as telecom hands it in: a tel: URI with the number percent-encoded
        fun call(direction: Int) = CallDetailsBuilder.newBuilder().setCallDirection(direction)
            .setHandle(Uri.fromParts("tel", "+4930987654", null)).build()
        service.onScreenCall(call(Call.Details.DIRECTION_INCOMING))
        idle()
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        assertTrue(response.disallowCall && response.rejectCall)
        assertEquals("Call from +4930987654: rejected", ShadowToast.getTextOfLatestToast())
        assertEquals(1, TrackerApp.stat.calls)
        service.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING).build())
        idle() // a withheld number
        assertEquals("Call from : rejected", ShadowToast.getTextOfLatestToast())
        assertEquals(2, TrackerApp.stat.calls)

        val outgoing = Robolectric.buildService(CallService::class.java).create().get()
        outgoing.onScreenCall(call(Call.Details.DIRECTION_OUTGOING))
        assertFalse(shadowOf(outgoing).lastRespondToCallInput.isPresent)

        TrackerApp.config.blockIncomingCalls = false
        service.onStartCommand(Intent("refresh"), 0, 1)
        val allowed = Robolectric.buildService(CallService::class.java).create().get()
        allowed.onScreenCall(call(Call.Details.DIRECTION_INCOMING))
        assertFalse(service.enabled)
        assertFalse(shadowOf(allowed).lastRespondToCallInput.get().callResponse.disallowCall)
        assertEquals(2, TrackerApp.stat.calls)
    }

    @Test
    fun configAndPlacesMessagesFollowTheirRules() {
        located()
        TrackerApp.processConfigMessage(listOf("set_config", "device_version=9", "device_id=a=b", "sms_quick_answers=yes%20no"))
        assertEquals("a=b" to "yes no", TrackerApp.config.deviceId to TrackerApp.config.smsQuickAnswers)
        assertEquals("1.2.11.W", TrackerApp.config.getValues()["device_version"])

        val result = TrackerApp.processSetPlacesMessage(listOf("set_places", home, "place_1={\"name\":\"\"}",
            "place_2={\"name\":\"Nowhere\",\"wifi\":[{\"ssid\":\"none\"}]}", "junk", " "))
        assertEquals("5 processed, 1 places stored", result)
        assertEquals(listOf("Home"), TrackerApp.places.map { it.name })

        val merge = TrackerApp.addPlaces(listOf("place_0={\"name\":\"Home\"}", "place_1={\"name\":\"Work\",\"wifi\":[{\"ssid\":\"w\",\"bssid\":\"b\"}]}"))
        assertEquals("2 processed, 1 added, 1 removed", merge)
        assertEquals(listOf("Work"), TrackerApp.places.map { it.name })
    }
}
