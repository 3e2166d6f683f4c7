/*
 * Turns the cumulative platform step counter into steps since a baseline that resets each day, and
 * into a steps-per-minute rate taken from a short history of timed readings. update sets the
 * baseline and the history after the base class has rounded the values and stamped the time. save
 * and restore store both alongside the base fields.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.SharedPreferences
import android.hardware.Sensor
import java.sql.Timestamp
import java.time.ZoneId
import java.util.ArrayDeque
import java.util.Queue
import org.json.JSONException

class StepCounterSensor : WearSensor(Sensor.TYPE_STEP_COUNTER) {
    /**
     * Baseline subtracted from the raw count; a negative value means it is unset, and stepCounter
     * then shows the raw value.
     */
    private var initialValue: Float = -1f

    // step count in time samples, 30min back
    private data class StepPoint(val time: Long = 0L, val count: Float = 0f) {
        val age: Long get() = if(time==0L) 0L else (System.currentTimeMillis() - time)/1000  //sec

        /**
         * Builds a point from split "time,count" text; a missing or unparsable part becomes 0.
         */
        constructor(sp: List<String>) : this(sp.getOrElse(0){"0"}.toLongOrNull() ?: 0L, sp.getOrElse(1){"0.0"}.toFloatOrNull() ?: 0f)

        override fun toString() = "$time,$count"
    }
    private val stepHistory: Queue<StepPoint> = ArrayDeque()

    @get:JvmName("getStepCounter")
    val stepCounter
        get(): Int {
            // The raw first value minus the baseline, e.g. a counter of 10500 with a baseline of
            // 10000 shows 500.
            return if (values.isEmpty()) 0 else values.first().let {
                if (initialValue >= 0f) it - initialValue else it
            }.toInt()
        }

    @get:JvmName("getStepRate")
    val stepRate
        get(): Int {
            if (stepHistory.size <= 1) return 0
            var maxT = 0L
            var minT = 0L
            var minStep = 0f
            var maxStep = 0f
            stepHistory.forEach {
                if (it.age < 1800L /*30 min */) {
                    if (minT == 0L || it.time < minT) {
                        minT = it.time
                        minStep = it.count
                    }
                    if (maxT == 0L || it.time > maxT) {
                        maxT = it.time
                        maxStep = it.count
                    }
                }
            }
            // Steps per minute between the oldest and newest points under 30 min old, e.g. 120
            // steps over 120000 ms gives 60000*120/120000 = 60; the result is 0 unless both the
            // time and the count rose.
            return if (maxT > minT && maxStep > minStep)
                (60000f * (maxStep - minStep) / (maxT - minT)).toInt()
            else 0
        }

    override fun toString(): String {
        return if (isActive && available) {
            "${stepCounter} [${stepRate}]"
        } else ""
    }

    @Throws(JSONException::class)
    override fun save(ed: SharedPreferences.Editor): Int {
        var res = super.save(ed)
        res++
        ed.putFloat("${sign}_initial_value", initialValue)
        res++
        ed.putString(
            "${sign}_step_history",
            stepHistory.toList().takeLast(10).joinToString(";")
        )
        return res
    }

    override fun restore(pref: SharedPreferences): Int {
        val res = super.restore(pref) + 2
        initialValue = pref.getFloat("${sign}_initial_value", -1f)
        val sh = pref.getString("${sign}_step_history", "") ?: ""
        // Only the last 10 entries are read, and entries without exactly two fields are skipped,
        // such as the single empty part of an empty string; parsed points are appended to the
        // current history.
        sh.split(";").takeLast(10).forEach {
            val sp = it.split(",")
            if (sp.size == 2) stepHistory.add(StepPoint(sp))
        }
        return res
    }

    override fun update(updValues: FloatArray): Boolean {
        // Read before super.update, which overwrites updateTime.
        val lastUpdateDayOfMonth = Timestamp(updateTime).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().dayOfMonth
        var res = super.update(updValues)
        if (res) {
            // The baseline is reset when it is unset or when the counter has fallen below it.
            if (initialValue < 0f || initialValue > values.first()) {
                initialValue = values.first()
            } else {
                // update step counter on new day
                val nowDayOfMonth = Timestamp(updateTime).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().dayOfMonth
                // A day of month different from the last update's restarts the daily count at
                // zero.
                if (lastUpdateDayOfMonth > 0 && nowDayOfMonth > 0 && nowDayOfMonth != lastUpdateDayOfMonth)
                    initialValue = values.first()
            }

            // push to history
            stepHistory.removeAll {
                // Age is counted in whole seconds, so 0 matches a time of 0 or a point under one
                // second old; points older than 30 min are dropped as well.
                it.age == 0L || it.age > 1800L
            }
            stepHistory.add(StepPoint(updateTime, values.first()))
        }
        return res
    }

    override fun clear(): Boolean {
        initialValue = -1f
        stepHistory.clear()
        return super.clear()
    }
}
