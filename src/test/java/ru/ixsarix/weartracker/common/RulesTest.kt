/*
 * Robolectric tests of several TrackerApp parts: parsing and saving settings, daily log archiving,
 * the daily roll-over of statistics into CSV, packing band blocks, and sensor values. Most tests
 * call wearApp() first and then reach shared state through the TrackerApp singletons, so they rely
 * on that call having set those singletons up.
 */
package ru.ixsarix.weartracker.common

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixsarix.weartracker.common.band.Band
import ru.ixsarix.weartracker.common.band.BandConnection
import ru.ixsarix.weartracker.common.sensor.LocationVector
import ru.ixsarix.weartracker.common.sensor.StepCounterSensor
import ru.ixsarix.weartracker.common.sensor.WifiSensor
import ru.ixsarix.weartracker.wearApp

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * One day in milliseconds, used to move stored times a day back.
     */
    private val day = 24 * 3600 * 1000L

    @Test
    fun configPutValuesFallsBackToDefaultsAndSurvivesSaveAndLoad() {
        val app = wearApp()
        val config = TrackerApp.config
        // The values "abc" and "True" are rejected and their defaults, 300 and false, are kept;
        // the unknown key is ignored.
        config.putValues(mapOf("tracking_period" to "abc", "use_places" to "True", "device_id" to "w-9",
            "no_such_key" to "1", "tracking_fast_period" to "60"))
        assertEquals(listOf("300", "false", "w-9", "60"),
            listOf("tracking_period", "use_places", "device_id", "tracking_fast_period").map { config.getValue(it) })
        val file = File(app.dataDir, "settings.xml")
        config.save(file)
        // These values change after the save, so the asserts below show that load puts back the
        // saved ones.
        config.putValues(mapOf("device_id" to "other", "tracking_fast_period" to "120"))
        assertEquals(15, config.load(file)) // the settings that are not empty
        assertEquals("w-9" to "60", config.getValue("device_id") to config.getValue("tracking_fast_period"))
        // a setting stored under another type's tag reads as its default
        file.writeText("<map><integer name=\"use_places\">1</integer></map>")
        // Load still counts the one entry, but usePlaces keeps its default of false.
        assertEquals(1, config.load(file))
        assertFalse(config.usePlaces)
    }

    @Test
    fun logsRotateOnceADay() {
        wearApp()
        TrackerApp.logger.i("test", "a line")
        // Setting the last rotation a day back makes the next logRotate due.
        TrackerApp.config.lastLogRotated = System.currentTimeMillis() - day
        TrackerApp.logRotate(StringBuilder())
        // Rotation zips the current log into the .0 archive and removes the log file.
        val archive = File(TrackerApp.logger.logDir, "wear_tracker.0.zip")
        assertTrue(archive.exists())
        assertFalse(TrackerApp.logger.logFile.exists())
        archive.delete()
        TrackerApp.logger.i("test", "another line")
        // A second rotation just after the first is not yet due, so no new archive appears.
        TrackerApp.logRotate(StringBuilder())
        assertFalse(archive.exists())
    }

    @Test
    fun statisticsRollOverToANewDayIntoTheCsvFile() {
        val app = wearApp()
        TrackerApp.stat.incMessages(5)
        TrackerApp.stat.save()
        // A new TrackerStat over the same directory reads the saved state and counts one more
        // launch.
        assertEquals(TrackerApp.stat.launches + 1, TrackerStat(TrackerApp.logger, TrackerApp.statDir, 1).launches)
        // Setting the stored start a day back makes the next TrackerStat close the old day, which
        // resets its counters and writes a row to the single CSV file.
        app.getSharedPreferences("TrackerStat", 0).edit().putLong("start", System.currentTimeMillis() - day).commit()
        val stat = TrackerStat(TrackerApp.logger, TrackerApp.statDir, 1)
        assertEquals(0, stat.messages)
        val csv = TrackerApp.statDir.listFiles()!!.single().readLines()
        assertEquals("date;duration;launches;messages;calls;", csv.first())
        // The row ends with the 5 messages counted before the roll-over and 0 calls.
        assertTrue(csv.any { it.endsWith(";5;0;") })
    }

    @Test
    fun bandBlocksKeepTheirFieldsThroughPackAndParse() {
        val connection = BandConnection()
        // Each block is packed to bytes and parsed back; the cast fails if parseBlock returns
        // another block type.
        val bdm = connection.parseBlock(connection.packBlock(Band.BlockBDM(time = System.currentTimeMillis(),
            status = 3, battery = 87, temperature = 21, sensors = 0x01A5u))) as Band.BlockBDM
        assertEquals(listOf(3, 87, 21), listOf(bdm.status, bdm.battery, bdm.temperature).map { it.toInt() })
        assertEquals(0x01A5u, bdm.sensors)
        val bsc = connection.parseBlock(connection.packBlock(Band.BlockBSC(type = Band.Type.WearBand, version = 0,
            status = 2, bdmCount = 5))) as Band.BlockBSC
        assertEquals(2 to 5, bsc.status.toInt() to bsc.bdmCount)
    }

    @Test
    fun sensorsKeepTheirHistoryAndTheirLimits() {
        wearApp()
        val steps = StepCounterSensor()
        steps.update(floatArrayOf(1000f))
        Thread.sleep(1100)
        steps.update(floatArrayOf(1100f))
        // The counts are 100 steps apart and more than a second apart, so the rate must be
        // positive.
        assertTrue(steps.stepRate > 0)

        val vector = LocationVector()
        // Bearing 350° then 10° crosses north while latitude grows 0.005° (about 556 m) in 60 s,
        // so the speed must come out above 5.
        listOf(350f to 0.0, 10f to 0.005).forEachIndexed { i, (bearing, north) -> // a turn across north
            vector.update(android.location.Location("gps").apply {
                latitude = 55.75 + north; longitude = 37.6; this.bearing = bearing; time = i * 60_000L
            })
        }
        assertTrue(vector.available && vector.speed > 5f)

        val wifi = WifiSensor()
        (10..40).forEach { wifi.wifiStations.add(WifiStation("\"net$it\"", "aa:bb:cc:dd:ee:$it", -it)) }
        assertTrue(wifi.toString(200).length <= 200)
    }
}
