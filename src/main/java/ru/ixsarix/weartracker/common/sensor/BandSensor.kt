/*
 * Polls a band through BandClient on a one-second timer and turns the BDM blocks it reports into
 * sensor values. register checks the BLE permissions and a positive period, then start creates the
 * client, sets its temperature offset and launches the timer, while stop cancels the timer and
 * closes the client. Each tick asks the band for data only when the client is idle, the sensor
 * isn't paused and the last value is older than the period. Results arrive through stateCallback,
 * which records the newest BSC and BDM and appends changed BDMs to a bounded history.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.SensorManager
import java.util.Timer
import kotlin.concurrent.timer
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.weartracker.common.TrackerConstants
import ru.ixsarix.weartracker.common.band.Band
import ru.ixsarix.weartracker.common.band.BandClient

class BandSensor(address: String, id: String, period: Int) : WearSensor(SENSOR_TYPE_BAND) {
    private var bleAddress: String = address
        private set
    private var bandId: String = id
        private set
    private var moniPeriod = period
    private var bandClient: BandClient? = null
        private set
    private var timer: Timer? = null
    var started: Long = 0
        private set
    private var loopStarted: Long = 0
    val bdms = mutableListOf<Band.BlockBDM>()
    var lastBdm: Band.BlockBDM? = null
        private set
    var lastBsc: Band.BlockBSC? = null
        private set

    /**
     * Only a changed address or id restarts the client, and a new one starts only if register has
     * already stored a context; a changed period alone takes effect on the next tick and in
     * isOnline.
     */
    fun configure(address: String, id: String, period: Int) {
        if(address != bleAddress || id != bandId) {
            stop()
            log("configure: adr=$address id=$id period=$period")
            bleAddress = address
            bandId = id
            context?.let { start(it) }
        }
        moniPeriod = period
    }
    /**
     * With a period of 60 the band counts as online for up to 300 seconds after updateTime.
     */
    val isOnline get() = (updateTime > 0 && updateAge < (moniPeriod * 5).toDuration(DurationUnit.SECONDS))
    override val available get() = lastBdm != null
    override val isActive get() = (bandClient != null)
    override fun toString(): String {
        if(paused) return "paused"
        return "online:${isOnline} bdm:${lastBdm?.toStr()}"
    }

    override fun toMap(): Map<String, String> {
        val res = mutableMapOf<String, String>()
        super.toMap().forEach { (k,v) -> res[k] = v }
        res["online"] = isOnline.toString()
        lastBdm?.let {
            res["sensors"] = it.sensors.toString()
            res["battery"] = it.battery.toString()
            res["temperature"] = it.temperature.toString()
        }
        return res
    }

    override fun register(ctx: Context, sm: SensorManager): Boolean {
        errorMessage = ""
        context = ctx
        // An existing client means the timer is already running, so repeated registration skips
        // the checks and keeps it.
        if(bandClient == null) {
            TrackerConstants.blePermissions.forEach { permName ->
        	    if(context!!.checkSelfPermission(permName) != PackageManager.PERMISSION_GRANTED) {
            	    error("no permission [$permName]")
            	    return false
        	    }
    	    }
            if(moniPeriod <= 0) {
                error("period not specified")
        	    return false
            }
            start(ctx)
        }
        return true
    }
    override fun save(ed: SharedPreferences.Editor): Int {
        ed.putLong("${sign}_update_time", updateTime)
        return 1
    }
    override fun restore(pref: SharedPreferences): Int {
        val ts = pref.getLong("${sign}_update_time", 0)
        if( ts > updateTime ) updateTime = ts
        return 1
    }

    fun getRuntime(): Duration {
        if(started == 0L) return Duration.ZERO
        return (System.currentTimeMillis() - started).toDuration(DurationUnit.MILLISECONDS)
    }
    /**
     * Doesn't stop a previous client; callers reach it only after stop or when no client exists.
     */
    fun start(ctx: Context) {
        log("start")
        bandClient = BandClient(ctx, bleAddress, bandId, stateCallback = ::stateCallback)
        // ESP bands report temperature with an offset of 10
        val tOffset = if(bandClient!!.bandType == Band.Type.EspBand) 10 else 0
        bandClient?.temperatureOffset = tOffset.toByte()
        log("band type: ${bandClient?.bandType}, T offset: $tOffset")
        // Fires at once, then every 1000 ms on the timer's own thread, so timerTask and the
        // requests it starts run off the caller's thread.
        timer = timer("band_timer", daemon = false, initialDelay = 0, period = 1000) {
            timerTask()
        }
        started = System.currentTimeMillis()
        // Counting age from now makes isOnline true for up to five periods after start, even
        // before the band answers.
        updateTime = System.currentTimeMillis()
    }
    fun stop() {
        log("stop")
        timer?.cancel()
        timer = null
        // A failing close is only logged, so the client and start time are still cleared.
        try {
            bandClient?.close()
        } catch(e: Exception) {
            err("  x: ${e.message}")
        }
        bandClient = null
        started = 0
    }

    private val loopDuration get() = if(loopStarted == 0L) Duration.ZERO
                                     else (System.currentTimeMillis() - loopStarted).toDuration(DurationUnit.MILLISECONDS)
    private fun timerTask() {
        if(bandClient == null || bandClient?.isBusy == true) return
        if(paused) return
        // With period 30, a BDM present and the last update 12 s old, the tick returns; once 30 s
        // have passed a request goes out. Without any BDM, every idle tick requests.
        if(available && updateAge < moniPeriod.toDuration(DurationUnit.SECONDS) ) return
        bandClient?.let { bc ->
            loopStarted = System.currentTimeMillis()
            // A WearBand is asked for a single BDM; any other type runs a full monitoring pass.
            when (bc.bandType) {
                Band.Type.WearBand -> bc.getOneBdm()
                else -> bc.getMoni()
            }
        }
    }
     /**
      * Every state is logged with the time since the last request; only the end of a Moni or Bdm
      * queue is processed.
      */
     private fun stateCallback(client: BandClient, state: BandClient.State, source: BandClient.Source) {
        val loopDurationStr = loopDuration.toString()
        log("state: $state src=$source [${loopDurationStr}]")
        if(state == BandClient.State.QueueIsOver &&
            (source == BandClient.Source.Moni || source == BandClient.Source.Bdm)) {
                lastBsc = client.connection.bsc
                lastBsc?.let { bsc->
                    log("  bsc: $bsc")
                }
            // Only the newest block of the connection's list is looked at.
            val bdm = client.connection.bdms.lastOrNull()
            bdm?.let { bbDm->
                val to = bandClient?.temperatureOffset
                log("  bdm: $bbDm [t+$to]")
                // only keep a block whose values differ from the last one
                if(lastBdm.let {
                        it != null && it.battery == bbDm.battery &&
                        it.sensors == bbDm.sensors &&
                        it.temperature == bbDm.temperature
                    }) {}
                else {
                    bdms.add(bbDm)
                    log("  append bdm -> ${bdms.size}")
                    // The history keeps at most 100 blocks, dropping the oldest first.
                    while(bdms.size > 100) bdms.removeAt(0)
                    // update receives battery, temperature and sensors in that order.
                    val values = floatArrayOf(bbDm.battery.toFloat(), bbDm.temperature.toFloat(), bbDm.sensors.toFloat())
                    update(values)
                }
            }
            // Set even for an unchanged block, and set to null when the connection had none, which
            // makes available false.
            lastBdm = bdm
            updated = true
        }
    }
}
