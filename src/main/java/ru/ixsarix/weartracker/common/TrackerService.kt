/*
 * Runs the tracker as a foreground service and routes each command intent to TrackerApp or its
 * tracker. onCreate builds the notification and enters the foreground at once; later start and
 * stop intents toggle the shared isStarted flag. Binding is not supported.
 */
package ru.ixsarix.weartracker.common

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

open class TrackerService(val isWatch: Boolean = false) : Service() {
    companion object {
        const val CMD_START = "start"
        const val CMD_STOP = "stop"
        const val CMD_PING = "ping"
        const val CMD_STATUS = "status"
        const val CMD_REFRESH = "refresh"
        const val CMD_RESTART = "restart"
        const val CMD_SENSOR = "sensor"
        const val CMD_SOS = "sos"

        /**
         * Lives in the companion object, so every instance in the process shares it.
         */
        var isStarted = false
    }

    val logTag = "${TrackerApp.appTag}.Service"
    fun log(msg: String) {
        TrackerApp.logger.i(logTag, msg)
    }

    fun err(msg: String) {
        TrackerApp.logger.e(logTag, msg)
    }

    open val config = TrackerApp.config

    /**
     * Assigned in onCreate just before start() reads it; reading a lateinit before assignment
     * throws.
     */
    private lateinit var notification: Notification

    //--- override methods to implement foreground service
    override fun onBind(intent: Intent): IBinder?  {
        log("bind")
        return null
    }

    override fun onCreate() {
        log(">>> create")
        super.onCreate()
        this.notification = TrackerApp.notificationsManager.createServiceNotification()
        this.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        log("<<< destroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        log("command: ${intent?.action}")

        // A null intent or unknown action matches no branch and is only logged.
        when(intent?.action) {
            CMD_START -> this.start()
            CMD_STOP -> this.stop()
            CMD_STATUS -> TrackerApp.statusTracker()
            CMD_SENSOR -> TrackerApp.tracker.broadcastSensor(intent.getIntExtra("sensor_type", 0))
            CMD_REFRESH -> TrackerApp.refreshTracker()
            CMD_PING -> TrackerApp.pingTracker()
            CMD_SOS -> TrackerApp.tracker.sos(intent.getStringExtra("event") ?: "")
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY
    }

    //--- service control

    private fun start() {
        log("start")
        try {
            // Any exception is logged and leaves isStarted unchanged.
            startForeground(123456, this.notification)
            isStarted = true
        }
        catch (ex: Exception) {
            err("  X: ${ex.message}")
        }
    }

    private fun stop() {
        log("stop")
        if (!isStarted) { log("  x: not started");  return }
        try {
            // Cleared before stopSelf, so the flag reads false even if stopSelf throws.
            isStarted = false
            stopSelf()
        }
        catch (ex: Exception) {
            err("  X: ${ex.message}")
        }
    }
}
