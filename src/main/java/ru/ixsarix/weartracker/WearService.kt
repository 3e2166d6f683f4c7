/*
 * Foreground service for the watch, passing true to the base TrackerService. Its companion turns
 * each command into an Intent with a CMD_ action and delivers it through startForegroundService,
 * so stop and status requests take the same entry point as start. The sensor and sos requests
 * carry their argument as an extra.
 */
package ru.ixsarix.weartracker

import android.content.Context
import android.content.Intent

import ru.ixsarix.weartracker.common.TrackerService

class WearService : TrackerService(true) {

    companion object {
        private fun makeIntent(context: Context, action: String): Intent {
            val intent = Intent(context, WearService::class.java)
            intent.action = action
            return intent
        }
        /**
         * Reads the base class's started flag; no Intent is sent.
         */
        fun isStarted() = TrackerService.isStarted
        fun start(context: Context) { context.startForegroundService(makeIntent(context, CMD_START)) }
        fun stop(context: Context) { context.startForegroundService(makeIntent(context, CMD_STOP)) }
        fun status(context: Context) { context.startForegroundService(makeIntent(context, CMD_STATUS)) }
        fun sensor(context: Context, sensorType: Int = 0) { context.startForegroundService(makeIntent(context, CMD_SENSOR).apply { putExtra("sensor_type", sensorType) }) }
        fun refresh(context: Context) { context.startForegroundService(makeIntent(context, CMD_REFRESH)) }
        fun ping(context: Context) { context.startForegroundService(makeIntent(context, CMD_PING)) }
        fun sos(context: Context, event: String) { context.startForegroundService(makeIntent(context, CMD_SOS).apply { putExtra("event", event) }) }
    }
}
