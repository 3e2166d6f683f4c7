package ru.ixsarix.weartracker.common

import ru.ixsarix.lib.Logger

/**
 * The app logger under a fixed tag "WearTracker.<tag>".
 */
class TrackerLogger(tag: String) {
    private val logTag = "${TrackerApp.appTag}.$tag"
    val logger: Logger get() = TrackerApp.logger

    fun i(msg: String) = logger.i(logTag, msg)
}
