/*
 * Base sensor for platform hardware types and for app-defined types from SENSOR_TYPE_SETTINGS up.
 * It keeps the current and previous float values together with the time of the last update.
 * Readings reach update, either from onSensorChanged or from a subclass; update truncates them to
 * updateAccuracy decimals, copies the prior values, stamps the time and sets updated, whose setter
 * calls every registered callback. register must run before hardware events can arrive, and
 * unregister undoes it. save and restore write the values, previous values and time under keys
 * prefixed by sign, and each returns how many items it handled.
 */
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
    /**
     * Rate passed to registerListener; a subclass can change it before register.
     */
    protected var sensorDelay : Int = SensorManager.SENSOR_DELAY_NORMAL
    private var accuracy: Int = 0
    /**
     * Number of decimal places update keeps; 0 truncates readings to whole numbers.
     */
    protected var updateAccuracy: Int = 0

    open var updated: Boolean = false
        set(v) {
            field = v
            updateTime = System.currentTimeMillis()
            if (v) broadcastUpdate()
        }

    var updateTime: Long = 0L
        internal set

    /**
     * Zero when the sensor has never been updated, otherwise the time since the last update.
     */
    val updateAge: Duration
        get() = if (updateTime == 0L) Duration.ZERO else (System.currentTimeMillis() - updateTime).toDuration(DurationUnit.MILLISECONDS)

    fun error(msg: String): Boolean {
        errorMessage = msg
        err("x: $msg")
        // Always returns false, so a Boolean method can report failure with a single return.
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
            // Uses the hardware string type once a sensor is obtained, otherwise the definition's
            // name.
            return sensor?.stringType ?: def.name
        }

    @get:JvmName("getSensorName")
    val sensorName: String
        get() = sensor?.name ?: def.name

    open val sensorVendor: String
        get() = sensor?.vendor ?: "A.O.S.P."

    open val icon: Int
        get() {
            // With no values the na drawable is shown, whatever the active state.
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
        // The count is one per stored float plus one for the time, e.g. values [1.5, 2.0] with no
        // old values give 3.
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
        // Entries that do not parse as floats come back as 0f.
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
        if (type >= SENSOR_TYPE_SETTINGS) return true
        // Types from SENSOR_TYPE_SETTINGS up have already returned true, leaving the sensor field
        // null; a sensor found by an earlier register is reused.
        sensor = sensor ?: sm.getDefaultSensor(type)
        val sensor = this.sensor
        return if (sensor != null) {
            // The result is whether the platform accepted the listener.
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
            // With a null manager the sensor reference is dropped but no listener is removed.
            sm?.unregisterListener(this)
            sensor = null
        }
        return true
    }

    open fun update(updValues: FloatArray): Boolean {
        var res: Boolean
        val sz: Int = updValues.size
        var mul = 1
        // mul becomes 10 to the power of updateAccuracy.
        for (i in 0 until updateAccuracy) {
            mul *= 10
        }
        val mp = mul.toFloat()
        // Truncates toward zero: with accuracy 1, 3.47 becomes 34.7, then 34, then 3.4, and -3.47
        // becomes -3.4.
        val vInt = FloatArray(sz) {
            (updValues[it] * mp).toLong() / mp
        }
        // A size change replaces the values array outright and always counts as a change; the
        // previous array becomes oldValues.
        if (values.size != sz) {
            oldValues = values
            values = vInt
            res = true
        } else {
            //keep old
            if (oldValues.size != values.size) {
                // Reallocated only when the sizes differ; otherwise oldValues is written in place.
                oldValues = FloatArray(values.size)
            }
            var n = 0
            // Every entry is copied into oldValues, changed or not, and values is changed in
            // place, so any holder of the array sees the new numbers.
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
            // The updated setter below stamps the time again and calls every callback.
            updateTime = System.currentTimeMillis()
            updated = true
        }
        return res
    }

    open fun clear(): Boolean {
        // When already empty there is nothing to clear and no broadcast happens.
        if (values.isEmpty())
            return false
        log("cleared")
        // The last values are kept in oldValues while values becomes empty.
        oldValues = FloatArray(values.size) {
            values[it]
        }
        values = floatArrayOf()
        updated = true // for update broadcast
        updateTime = 0L // after the setter, which stamps the time
        return true
    }

    override fun toString(): String {
        return if (available) values.joinToString(" ") else ""
    }

    /**
     * "val" comes from toString, so a subclass's own text, such as the step count with its rate,
     * is what goes into the map.
     */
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
            // Events from any other sensor type are ignored.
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
        // A callback already in the list, compared by equality, is ignored; a new one is called
        // once at once with this sensor, and an exception from that first call is only logged.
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
        // Removing a callback that is not in the list does nothing.
        updateCallbacks -= callback
    }

    private fun broadcastUpdate() {
        // call each callback in turn
        updateCallbacks.forEach{
            // An exception is logged and the remaining callbacks still run.
            try { it(this) }
            catch (e: Exception) {
                err("update callback x: ${e.message}")
            }
        }
    }
}

/**
 * App-defined sensor types start at 100000 so they stay apart from the platform Sensor.TYPE_*
 * values that share the sensorTypes map.
 */
const val SENSOR_TYPE_SETTINGS = 100000
const val SENSOR_TYPE_BATTERY = 100001
const val SENSOR_TYPE_LOCATION = 100002
const val SENSOR_TYPE_BASE_STATION = 100003
const val SENSOR_TYPE_WIFI = 100004
const val SENSOR_TYPE_ACTIVITY = 100005
const val SENSOR_TYPE_PLACE = 100006
const val SENSOR_TYPE_BAND = 100007

/**
 * Each name pairs with the SENSOR_TYPE_* constant of the same suffix in sensorTypes.
 */
const val STRING_TYPE_SETTINGS = "settings"
const val STRING_TYPE_BATTERY = "battery"
const val STRING_TYPE_LOCATION = "location"
const val STRING_TYPE_BASE_STATION = "base_station"
const val STRING_TYPE_WIFI = "wifi"
const val STRING_TYPE_ACTIVITY = "activity"
const val STRING_TYPE_PLACE = "place"
const val STRING_TYPE_BAND = "band"


/**
 * Maps a sensor type to its name. Keys must stay distinct, because mapOf keeps only the last pair
 * for a repeated key and the earlier name would be lost silently.
 */
val sensorTypes = mapOf<Int, String>(
    Sensor.TYPE_ACCELEROMETER to Sensor.STRING_TYPE_ACCELEROMETER,
    Sensor.TYPE_MAGNETIC_FIELD to Sensor.STRING_TYPE_MAGNETIC_FIELD,
    Sensor.TYPE_GYROSCOPE to Sensor.STRING_TYPE_GYROSCOPE,
    Sensor.TYPE_LIGHT to Sensor.STRING_TYPE_LIGHT,
    Sensor.TYPE_PRESSURE to Sensor.STRING_TYPE_PRESSURE,
    Sensor.TYPE_PROXIMITY to Sensor.STRING_TYPE_PROXIMITY,
    Sensor.TYPE_GRAVITY to Sensor.STRING_TYPE_GRAVITY,
    Sensor.TYPE_LINEAR_ACCELERATION to Sensor.STRING_TYPE_LINEAR_ACCELERATION,
    Sensor.TYPE_ROTATION_VECTOR to Sensor.STRING_TYPE_ROTATION_VECTOR,
    Sensor.TYPE_RELATIVE_HUMIDITY to Sensor.STRING_TYPE_RELATIVE_HUMIDITY,
    Sensor.TYPE_AMBIENT_TEMPERATURE to Sensor.STRING_TYPE_AMBIENT_TEMPERATURE,
    Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED to Sensor.STRING_TYPE_MAGNETIC_FIELD_UNCALIBRATED,
    Sensor.TYPE_GAME_ROTATION_VECTOR to Sensor.STRING_TYPE_GAME_ROTATION_VECTOR,
    Sensor.TYPE_GYROSCOPE_UNCALIBRATED to Sensor.STRING_TYPE_GYROSCOPE_UNCALIBRATED,
    Sensor.TYPE_SIGNIFICANT_MOTION to Sensor.STRING_TYPE_SIGNIFICANT_MOTION,
    Sensor.TYPE_STEP_DETECTOR to Sensor.STRING_TYPE_STEP_DETECTOR,
    Sensor.TYPE_STEP_COUNTER to Sensor.STRING_TYPE_STEP_COUNTER,
    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR to Sensor.STRING_TYPE_GEOMAGNETIC_ROTATION_VECTOR,
    Sensor.TYPE_HEART_RATE to Sensor.STRING_TYPE_HEART_RATE,
    Sensor.TYPE_POSE_6DOF to Sensor.STRING_TYPE_POSE_6DOF,
    Sensor.TYPE_STATIONARY_DETECT to Sensor.STRING_TYPE_STATIONARY_DETECT,
    Sensor.TYPE_MOTION_DETECT to Sensor.STRING_TYPE_MOTION_DETECT,
    Sensor.TYPE_HEART_BEAT to Sensor.STRING_TYPE_HEART_BEAT,
    Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT to Sensor.STRING_TYPE_LOW_LATENCY_OFFBODY_DETECT,
    Sensor.TYPE_ACCELEROMETER_UNCALIBRATED to Sensor.STRING_TYPE_ACCELEROMETER_UNCALIBRATED,
    SENSOR_TYPE_SETTINGS to STRING_TYPE_SETTINGS,
    SENSOR_TYPE_BATTERY to STRING_TYPE_BATTERY,
    SENSOR_TYPE_LOCATION to STRING_TYPE_LOCATION,
    SENSOR_TYPE_BASE_STATION to STRING_TYPE_BASE_STATION,
    SENSOR_TYPE_WIFI to STRING_TYPE_WIFI,
    SENSOR_TYPE_ACTIVITY to STRING_TYPE_ACTIVITY,
    SENSOR_TYPE_PLACE to STRING_TYPE_PLACE,
    SENSOR_TYPE_BAND to STRING_TYPE_BAND,
)
