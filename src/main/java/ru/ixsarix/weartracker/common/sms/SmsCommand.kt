package ru.ixsarix.weartracker.common.sms

import ru.ixsarix.weartracker.common.TrackerApp

/**
 * Commands that a white-listed number sends by SMS, words split on single spaces as in the phone's
 * commands; the answer goes back by SMS.
 */
object SmsCommand {
    private fun log(msg: String) = TrackerApp.logger.i("${TrackerApp.appTag}.SmsCommand", msg)

    fun execCmd(cmd: String): String? {
        log("exec: $cmd")
        val parts = cmd.trim().split(" ")
        val command = parts[0].lowercase()
        if (command.isEmpty()) return null
        return when (command) {
            "status" -> TrackerApp.tracker.makeStatusMessage("sms")
            "location" -> "location;${TrackerApp.lastLocation}"
            "place" -> "place;place=${TrackerApp.tracker.inPlace?.name ?: ""}"
            "get_config" -> TrackerApp.makeConfigMessage().joinToString(";")
            "set_config" -> TrackerApp.processConfigMessage(parts).ifEmpty { "set_config ok" }
            "add_places" -> TrackerApp.addPlaces(parts.drop(1))
            else -> "$command;error=unknown command;"
        }
    }
}
