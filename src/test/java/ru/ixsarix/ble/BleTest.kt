/*
 * Checks how BleScanner and BleServer respond to the Bluetooth state under Robolectric: with no
 * adapter neither starts, a scan the platform rejects ends and reports its end through the
 * callback, and advertising is refused beyond a time limit. bluetoothOn prepares an app with the
 * Bluetooth permissions granted and the shadow adapter enabled.
 */
package ru.ixsarix.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import ru.ixsarix.weartracker.wearApp

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private fun bluetoothOn() = wearApp().also { app ->
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    @Test
    fun aWatchWithoutBluetoothNeitherScansNorServes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val app = wearApp()
        // With Bluetooth unsupported, start returns false in both classes instead of failing.
        assertFalse(BleScanner(app).start())
        assertFalse(BleServer(app).start())
    }

    @Test
    fun aScanThatThePlatformFailsEnds() {
        val app = bluetoothOn()
        val scanner = BleScanner(app)
        val ends = mutableListOf<Any?>()
        // A callback with a null device marks the end of the scan, and its second argument is
        // recorded.
        assertTrue(scanner.start(callback = { device, md -> if (device == null) ends.add(md) }))
        val le = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
        // single: exactly one scan callback must be registered, the scanner's own.
        shadowOf(le).scanCallbacks.single().onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        assertFalse(scanner.isStarted)
        // The end is reported once, with null as its second argument.
        assertEquals(listOf(null), ends)
    }

    @Test
    fun advertisingLongerThanThePlatformAllowsIsRefused() {
        val server = BleServer(bluetoothOn())
        // 200 s is refused while 180 s is accepted, so the limit lies from 180 s up to under 200
        // s.
        assertFalse(server.startAdvertising(200.seconds))
        assertTrue(server.startAdvertising(180.seconds))
    }
}
