/*
 * App-defined sensor that holds a place string and the one before it. Its setter, not a hardware
 * listener, sets the change flag and the time. save and restore keep both strings under keys
 * prefixed by sign.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.SharedPreferences

class PlaceSensor : WearSensor(SENSOR_TYPE_PLACE) {
    var place: String = ""
        set(v) {
            // Acts when the value differs from either the current or the previous place: with
            // place "home" and oldPlace "work", setting "home" moves "home" into oldPlace, and a
            // second "home" is ignored.
            if (v != field || v != oldPlace) {
                oldPlace = field
                field = v
                updated = true
                updateTime = System.currentTimeMillis()
            }
        }
    var oldPlace: String = ""
        private set

    override val stringType: String
        get() = "place"

    override val available: Boolean
        get() {
            return place.isNotEmpty()
        }

    override val isActive: Boolean
        get() {
            // True only between register and unregister, which set and clear context.
            return context != null
        }

    override fun save(ed: SharedPreferences.Editor): Int {
        var res = 0
        res++
        ed.putString("${sign}_value", place)
        res++
        ed.putString("${sign}_old_value", oldPlace)
        res++
        ed.putLong("${sign}_update_time", updateTime)
        return res
    }

    override fun restore(pref: SharedPreferences): Int {
        var res = 0
        // The stored old value is assigned first, so the next assignment shifts it into oldPlace
        // through the setter.
        res++
        place = pref.getString("${sign}_old_value", "") ?: ""
        res++
        place = pref.getString("${sign}_value", "") ?: ""
        res++
        updateTime = pref.getLong("${sign}_update_time", 0L)
        updated = false
        return res
    }

    fun update(): Boolean {
        // common condition
        return updated
    }

    override fun toString(): String {
        return place
    }
}
