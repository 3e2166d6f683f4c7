/*
 * Holds one immutable snapshot of the tracker's flags and last request result, and derives from it
 * a State, an indicator colour, an icon and a localized text. Each view checks the flags in its
 * own fixed order and the first matching case wins, so the views can disagree for the same
 * snapshot. Staleness is measured from lastRequest against the current clock at each read, so the
 * same object can move to the 60-minute timeout case later.
 */
package ru.ixsarix.weartracker.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import java.util.Date
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.lib.toStringFmt

data class TrackerStatus(
    // Tracker enabled
    val isEnabled: Boolean = false,
    // Tracker started
    val isStarted: Boolean = false,
    // OnLine
    val isOnline: Boolean = false,
    // http request status:
    // 0, -1 - no error
    // 1 - Server unavailable
    // 2 - URL not found
    // 3 - ID not found
    // 9 - Server error
    val requestStatus: Int = 0,
    // last request time
    val lastRequest: Long = 0,
    // На паузе
    val isSleep: Boolean = false,
    // Пауза до
    val sleepUntil: Long = 0

) {
    // request age
    val requestAge: Duration
        get() = if (lastRequest == 0L) Duration.ZERO else (System.currentTimeMillis() - lastRequest).toDuration(DurationUnit.MILLISECONDS)

    // Tracker state
    val state: State
        get() {
            // Off unless both enabled and started; with no request yet requestAge is zero, so such
            // a status ends as Unknown rather than Timeout.
            return if (isEnabled && isStarted) {
                // First match wins: a status that is both sleeping and online yields Sleep.
                when {
                    isSleep -> State.Sleep
                    isOnline -> State.Online
                    requestStatus > 0 -> State.Error
                    requestAge > 60.toDuration(DurationUnit.MINUTES) -> State.Timeout
                    else -> State.Unknown
                }
            } else State.Off
        }

    // цвет индикатора
    val stateColor: Int
        get() = if (!isEnabled) Color.TRANSPARENT
        else when {
            // Colour ignores isStarted and checks isOnline before isSleep, so an online, sleeping
            // status is GREEN while state reports Sleep.
            isOnline -> Color.GREEN
            isSleep -> Color.BLUE
            requestStatus > 0 -> Color.RED
            requestAge > 60.toDuration(DurationUnit.MINUTES) -> Color.LTGRAY
            else -> Color.GRAY
        }

    // иконка состояния
    fun getStateDrawable(context: Context): Drawable? {
        val resources = context.resources
        val resId =
            if (!isEnabled) R.drawable.led_clear
            else when {
                isSleep -> R.drawable.led_blue
                isOnline -> R.drawable.led_green
                requestStatus > 0 -> R.drawable.led_red
                requestAge > 60.toDuration(DurationUnit.MINUTES) -> R.drawable.led_gray
                else -> R.drawable.led_dark_gray
            }
        return ResourcesCompat.getDrawable(resources, resId, context.theme)
    }

    // текст состояния
    fun getStateText(context: Context): String {
        // Disabled comes first; sleep and error texts are shown even when not started, and a
        // started status with none of the other flags gets the started text.
        return when {
            !isEnabled -> context.getString(R.string.state_disabled)
            isSleep -> getSleepText(context)
            isOnline -> context.getString(R.string.state_online)
            requestStatus > 0 -> getErrorText(context)
            // Reached only when nothing above matched; an enabled, unstarted status with no other
            // flag yields "?".
            isStarted -> context.getString(R.string.state_started)
            else -> "?"
        }
    }

    // иконка ошибки
    fun getErrorDrawable(context: Context): Drawable? {
        return ResourcesCompat.getDrawable(context.resources, R.drawable.led_red, context.theme)
    }

    // текст ошибки
    fun getErrorText(context: Context): String {
        // Codes 0 and -1 give empty text; unlisted codes such as 5 give "error[5]".
        return when (requestStatus) {
            0,-1 -> ""
            1 -> context.getString(R.string.state_server_unavailable)
            2 -> context.getString(R.string.state_url_not_found)
            3 -> context.getString(R.string.state_id_not_found)
            9 -> context.getString(R.string.state_server_error)
            else -> "error[$requestStatus]"
        }
    }

    // текст паузы
    fun getSleepText(context: Context): String {
        return if (isSleep) {
            // A sleepUntil of zero or in the past shows the plain sleep text without a time.
            if (sleepUntil > System.currentTimeMillis()) context.getString(R.string.state_sleep_until, Date(sleepUntil).toStringFmt("HH:mm:ss"))
            else context.getString(R.string.state_sleep)
        } else ""
    }

    override fun toString(): String {
        val sb = StringBuilder("TrackerStatus{")
        // Details appear only when enabled and a request was made; otherwise an enabled status
        // prints just "TrackerStatus{}".
        if (!isEnabled) sb.append("not enabled")
        else if (lastRequest > 0) {
            sb.append("lastRequest:${Date(lastRequest).toStringFmt()};")
            sb.append("requestStates:$requestStatus;")
            if (isSleep) {
                if (sleepUntil > 0L) sb.append("sleepUntil:${Date(sleepUntil).toStringFmt()};")
                else sb.append("sleep;")
            }
        }
        return sb.append(("}")).toString()
    }

    enum class State {
        Off,
        Online,
        Sleep,
        Error,
        Timeout,
        Unknown
    }
}
