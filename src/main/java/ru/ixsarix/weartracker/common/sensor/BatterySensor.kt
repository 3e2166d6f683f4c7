/*
 * Exposes the device battery as a sensor reading stored as a three-float array [level percent,
 * status, plug], which the getters below decode back into ints and labels. update() reads the
 * sticky ACTION_BATTERY_CHANGED broadcast and passes the array to the base update. register() runs
 * update() right after registering, so values is filled at once. prevIsCharging reads the same
 * status slot from oldValues, letting callers compare the charging state across updates.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.SensorManager
import android.os.BatteryManager

import ru.ixsarix.weartracker.common.R

class BatterySensor : WearSensor(SENSOR_TYPE_BATTERY) {
    override val stringType: String = "android.battery"

    /**
     * The gray icon shows while no reading is stored yet. The charging icon also covers FULL,
     * because isCharging counts both states.
     */
    override val icon: Int
        get() = if (values.isEmpty())
            R.drawable.battery_gray
        else if (isCharging)
            R.drawable.battery_charging
        else
            R.drawable.battery

    override val available: Boolean
        get() = isActive && values.isNotEmpty()

    override val isActive: Boolean
        get() = context != null

    /**
     * Reads slot 0, and an empty array gives 0. A fractional percent is truncated, so 66.67
     * becomes 66.
     */
    val level: Int
        get() {
            val values = values
            return (if (values.isNotEmpty()) values[0] else 0f).toInt()
        }

    /**
     * A missing slot yields -1, which falls into the UNKNOWN branch of statusText.
     */
    val status: Int
        get() {
            val values = values
            return (if (1 < values.size) values[1] else -1f).toInt()
        }

    val statusText: String
        get() = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NOT CHARGING"
            BatteryManager.BATTERY_STATUS_FULL -> "FULL"
            else -> "UNKNOWN($status)"
        }

    val plug: Int
        get() {
            val values = values
            // A missing slot gives -1, which plugText shows as an empty string.
            return (if (2 < values.size) values[2] else -1f).toInt()
        }

    val plugText: String
        get() = when (plug) {
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
            BatteryManager.BATTERY_PLUGGED_DOCK -> "DOCK"
            else -> ""
        }

    val isCharging: Boolean
        get() {
            return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
        }

    /**
     * Applies the same test as isCharging, but to oldValues, so it reflects the array held before
     * the latest update.
     */
    val prevIsCharging: Boolean
        get() {
            val oldValues = oldValues
            val status = (if (1 < oldValues.size) oldValues[1] else -1f).toInt()
            return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
        }

    override fun register(ctx: Context, sm: SensorManager): Boolean {
        val ret = super.register(ctx, sm)
        update()
        return ret
    }

    fun update(): Boolean {
        // Without a context no broadcast can be read, so this returns false and leaves values
        // untouched.
        context ?: return false
        // sticky broadcast: a null receiver just returns the last battery state
        val bIntent = context?.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val status = bIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plug = bIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // The level is scaled to a percent: level 45 with scale 50 gives 4500 / 50 = 90.0. With no
        // intent the level is 0.
        val level =
            bIntent?.let { (it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100).toFloat() / bIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) }
                ?: 0f

        return super.update(floatArrayOf(level, status.toFloat(), plug.toFloat()))
    }

    override fun toString(): String {
        if (values.isEmpty()) return ""
        return "$level% $statusText $plugText"
    }
}
