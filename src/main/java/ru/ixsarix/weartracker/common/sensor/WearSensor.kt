package ru.ixsarix.weartracker.common.sensor

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.json.JSONException
import ru.ixsarix.lib.Logger
import ru.ixsarix.weartracker.common.R
import ru.ixsarix.weartracker.common.TrackerApp

open class WearSensor(val type: Int, defName: String = "") : SensorEventListener {
    private val def = SensorDef(type, defName)
    private val logTag = TrackerApp.appTag + ".Sensor." + def.sign
    private val logger: Logger = TrackerApp.logger

    open val sign: String = def.sign
    open val name: String = def.name
    private var sensor: Sensor? = null
    protected var context: Context? = null
    var errorMessage: String = ""
    protected var sensorDelay : Int = SensorManager.SENSOR_DELAY_NORMAL
    private var accuracy: Int = 0
    protected var updateAccuracy: Int = 0

    open var updated: Boolean = false
        set(v) {
            field = v
            updateTime = System.currentTimeMillis()
            if (v) broadcastUpdate()
        }

    var updateTime: Long = 0L
        internal set

    val updateAge: Duration
        get() = if (updateTime == 0L) Duration.ZERO else (System.currentTimeMillis() - updateTime).toDuration(DurationUnit.MILLISECONDS)

    fun error(msg: String): Boolean {
        errorMessage = msg
        err("x: $msg")
        return false
    }

    fun log(msg: String) {
        logger.i(logTag, msg)
    }

    fun err(msg: String) {
        logger.e(logTag, msg)
    }

    var oldValues: FloatArray = floatArrayOf()
        private set
    var values: FloatArray = floatArrayOf()
        private set

    open val stringType: String
        get() {
            return sensor?.stringType ?: def.name
        }

    @get:JvmName("getSensorName")
    val sensorName: String
        get() = sensor?.name ?: def.name

    open val sensorVendor: String
        get() = sensor?.vendor ?: "A.O.S.P."

    open val icon: Int
        get() {
            return if (available) def.sensorIcon(isActive) else R.drawable.na
        }

    open val available: Boolean
        get() = values.isNotEmpty()

    open val isActive: Boolean
        get() = sensor != null && ! paused

    open var paused: Boolean = false

    @get:JvmName("getIntValue")
    val intValue: Int
        get() = (values.firstOrNull() ?: 0f).toInt()

    @Throws(JSONException::class)
    open fun save(ed: SharedPreferences.Editor): Int {
        var res = 0
        if (values.isEmpty()) {
            ed.putString("${sign}_values", "")
        } else {
            ed.putString("${sign}_values", values.joinToString(","))
            res += values.size
        }
        if (oldValues.isEmpty()) {
            ed.putString("${sign}_old_values", "")
        } else {
            ed.putString("${sign}_old_values", oldValues.joinToString(","))
            res += oldValues.size
        }
        res++
        ed.putLong("${sign}_update_time", updateTime)
        return res
    }

    open fun restore(pref: SharedPreferences): Int {
        var res = 0
        var it = pref.getString("${sign}_values", "")
        values = if (it.isNullOrEmpty()) floatArrayOf() else it.split(",")
            .map { s -> s.toFloatOrNull() ?: 0f }.toFloatArray()
        res += values.size
        it = pref.getString("${sign}_old_values", "")
        oldValues = if (it.isNullOrEmpty()) floatArrayOf() else it.split(",")
            .map { s -> s.toFloatOrNull() ?: 0f }.toFloatArray()
        res += oldValues.size
        res++
        updateTime = pref.getLong("${sign}_update_time", 0L)
        return res
    }

    open fun register(ctx: Context, sm: SensorManager): Boolean {
        errorMessage = ""
        updateTime = 0L
        context = ctx
        // own sensor types have no hardware sensor
        if (type >= 100000) return true
        sensor = sensor ?: sm.getDefaultSensor(type)
        val sensor = this.sensor
        return if (sensor != null) {
            sm.registerListener(this, sensor, sensorDelay)
        } else {
            errorMessage = "get->null"
            false
        }
    }

    open fun unregister(sm : SensorManager? = null): Boolean {
        context = null
        // if need unregister
        if (sensor != null) {
            sm?.unregisterListener(this)
            sensor = null
        }
        return true
    }

    open fun update(updValues: FloatArray): Boolean {
        var res: Boolean
        val sz: Int = updValues.size
        var mul = 1
        for (i in 0 until updateAccuracy) {
            mul *= 10
        }
        val mp = mul.toFloat()
        val vInt = FloatArray(sz) {
            (updValues[it] * mp).toLong() / mp
        }
        if (values.size != sz) {
            oldValues = values
            values = vInt
            res = true
        } else {
            //keep old
            if (oldValues.size != values.size) {
                oldValues = FloatArray(values.size)
            }
            var n = 0
            values.forEachIndexed { i, v ->
                oldValues[i] = values[i]
                if (vInt[i] != v) {
                    values[i] = vInt[i]
                    n++
                }
            }
            res = n>0
        }
        if (res) {
            updateTime = System.currentTimeMillis()
            updated = true
        }
        return res
    }

    open fun clear(): Boolean {
        if (values.isEmpty())
            return false
        log("cleared")
        oldValues = FloatArray(values.size) {
            values[it]
        }
        values = floatArrayOf()
        updateTime = 0L
        updated = true // for update broadcast
        return true
    }

    override fun toString(): String {
        return if (available) values.joinToString(" ") else ""
    }

    open fun toMap(): Map<String, String> {
        return mapOf(
            "type" to type.toString(),
            "sign" to sign,
            "time" to updateTime.toString(),
            "val" to toString(),
        )
    }

    // --------------interface events ---------------
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor.type == type)
                update(it.values)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        sensor?.let {
            if (it.type == type)
                this.accuracy = accuracy
        }
    }
    // --------------callbacks --------------
    private val updateCallbacks = mutableListOf<(WearSensor) -> Unit>()

    fun registerUpdateCallback(callback: (WearSensor)->Unit) {
        if (callback !in updateCallbacks) {
            updateCallbacks += callback
            // and update after add
            try { callback(this) }
            catch (e: Exception) {
                log("register callback x: ${e.message}")
            }
        }
    }

    fun unRegisterUpdateCallback(callback: (WearSensor)->Unit) {
        updateCallbacks -= callback
    }

    private fun broadcastUpdate() {
        // call each callback in turn
        updateCallbacks.forEach{
            try { it(this) }
            catch (e: Exception) {
                err("update callback x: ${e.message}")
            }
        }
    }
}
