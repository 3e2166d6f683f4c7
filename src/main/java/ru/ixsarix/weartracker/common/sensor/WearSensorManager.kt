/*
 * Drives the app's shared set of wear sensors through their lifecycle and a periodic polling pass.
 * start and stop register or unregister each sensor with the platform SensorManager, and the
 * active flag keeps repeated calls from doing it twice. restore and save move each sensor's state
 * in and out of one private SharedPreferences file. processSensors refreshes stale readings, and
 * on emulators it invents readings. It then hands each sensor flagged as updated to the optional
 * callback, clears the flag and returns those sensors. Each operation builds one log line from the
 * per-sensor results.
 */
package ru.ixsarix.weartracker.common.sensor

import android.content.Context
import android.hardware.SensorManager
import java.sql.Timestamp
import java.time.ZoneId
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ru.ixsarix.lib.Platform
import ru.ixsarix.weartracker.common.TrackerApp

/**
 * Registers, persists and periodically processes the application sensors
 */
class WearSensorManager(
  private val context: Context,
  private val callback: ((sensor: WearSensor) -> Unit)? = null,
) {
  private val logTag = TrackerApp.appTag + ".SensorManager"
  private val logger = TrackerApp.logger
  private fun log(msg: String) {
    logger.d(logTag, msg)
  }

  private val isEmulator = Platform.isEmulator()

  private val sensors = TrackerApp.sensors

  private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

  /**
   * The preferences file is named after the class's simple name, so restore and save always read
   * and write the same file.
   */
  private val sensorState = context.getSharedPreferences(this.javaClass.simpleName, Context.MODE_PRIVATE)

  var active = false
    private set

  fun start(forceStart: Boolean = false) {

    log("start")
    if (isEmulator) log("  isEmulator: true")

    // forceStart skips this guard only; registerSensor still skips sensors that report themselves
    // active or paused.
    if (active && !forceStart) {
      log("  x: already started")
      return
    }

    val msg = StringBuilder()
    msg.append("register sensors:")

    for (s in sensors) {
      registerSensor(s, msg)
    }

    log(msg.toString())

    active = true
  }

  fun stop() {
    log("stop")

    if (!active) {
      log("  x: already stopped")
      return
    }

    val msg = StringBuilder()
    msg.append("unregister sensors:")

    for (s in sensors) {
      unregisterSensor(s, msg)
    }

    log(msg.toString())

    active = false
  }

  /**
   * Returns true only when the sensor's own register call succeeds; skipped sensors and thrown
   * exceptions give false, with the reason added to msg.
   */
  fun registerSensor(s: WearSensor, msg: StringBuilder): Boolean {
    var success = false
    try {
      msg.append(" " + s.sign + ".")
      if (s.isActive) {
        msg.append("active")
        return false
      }
      if (s.paused) {
        msg.append("paused")
        return false
      }

      success = s.register(context, sensorManager)

      msg.append(success)
      if (!success && s.errorMessage.isNotEmpty()) {
        msg.append("[" + s.errorMessage + "]")
      }
    } catch (e: Exception) {
      msg.append("[X:" + e.message + "]")
    }
    return success
  }

  /**
   * Only active sensors are unregistered; inactive ones are noted in msg and return false.
   */
  fun unregisterSensor(s: WearSensor, msg: StringBuilder): Boolean {
    var success = false
    try {
      msg.append(" " + s.sign + ".")
      if (s.isActive) {
        success = s.unregister(sensorManager)

        msg.append(success)
        if (!success && s.errorMessage.isNotEmpty()) {
          msg.append("[" + s.errorMessage + "]")
        }
      } else {
        msg.append("inactive")
      }
    } catch (e: Exception) {
      msg.append("[" + e.message + "]")
    }
    return success
  }

  fun restore() {
    val msg = StringBuilder()

    msg.append("restore sensors [" + sensors.size + "]")
    for (sensor in sensors) {
      msg.append(" " + sensor.sign + ".")
      msg.append(sensor.restore(sensorState))
    }

    log(msg.toString())
  }

  fun save() {
    val msg = StringBuilder()
    msg.append("save sensors:")

    val editor = sensorState.edit()
    var editorChanged = false
    for (sensor in sensors) {
      msg.append(" " + sensor.sign + ".")
      var saveChanged = sensor.save(editor)
      // The editor is applied only if at least one sensor reported more than zero changes, so an
      // unchanged state writes nothing.
      if (saveChanged > 0) editorChanged = true
      msg.append(saveChanged)
    }
    if (editorChanged) {
      msg.append(" apply.")
      editor.apply()
      msg.append("ok")
    }

    log(msg.toString())
  }

  fun processSensors(): List<WearSensor> {
    val updatedList = mutableListOf<WearSensor>()

    for (sensor in sensors) {

      when (sensor) {

        is BatterySensor -> {
          // Battery is refreshed every five minutes whether or not it is active.
          if (sensor.updateAge >= 5.toDuration(DurationUnit.MINUTES)) {
            sensor.update()
          }
        }

        // Location is updated by its own listener
        is LocationSensor -> {
        }

        is WifiSensor -> {
          if (sensor.isActive) {
            if (sensor.updateAge >= 5.toDuration(DurationUnit.MINUTES)) {
              sensor.update()
            }
          }
        }

        is StepCounterSensor -> {
          // Emulators have no step counter: simulate growing values
          if (isEmulator && sensor.isActive) {
            // Fires on the first pass (zero age) or with a 25% chance (75..99 out of 0..99); the
            // increment is random below age in seconds plus 10, so a 20 s old reading grows by
            // 0..29 steps.
            if (sensor.updateAge == Duration.ZERO || Random.nextInt(100) >= 75) {
              sensor.update(floatArrayOf((sensor.intValue + Random.nextInt(sensor.updateAge.inWholeSeconds.toInt() + 10)).toFloat()))
            }
          }

          // Reset the counter when the day of the last update differs from today
          sensor.let {
            if (it.stepCounter > 0) {
              // The dates are compared, so a last update from the same day number of an earlier
              // month resets the count too.
              val day_cur = Timestamp(System.currentTimeMillis()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
              val day_event = Timestamp(sensor.updateTime).toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
              if (day_cur != day_event) {
                it.clear()
                log("clear step counter" + " -> " + sensor)
              }
            }
          }
        }

        is HeartRateSensor -> {
          run {
            if (isEmulator && sensor.isActive) {
              if (sensor.intValue <= 0 || sensor.updateAge >= 30.toDuration(DurationUnit.SECONDS)
              ) {
                sensor.let {
                  // Emulated value around the previous one (or 75 when there is none)
                  val base = sensor.intValue.takeIf { value -> value > 0 } ?: 75
                  // With the default base of 75 this gives 75 plus or minus 0..19, i.e. 56..94.
                  it.update(floatArrayOf((base + (if (Random.nextInt(2) == 0) -1 else 1) * Random.nextInt(20)).toFloat()))
                }
              }
            }
          }

          // After fifteen minutes without a reading the value is replaced by -5, and the intValue
          // > 0 check stops the same value from being written again.
          if (sensor.updateAge >= 15.toDuration(DurationUnit.MINUTES)) {
            if (sensor.intValue > 0) {
              sensor.update(floatArrayOf(-5f))
              log("clear heart rate" + " -> " + sensor)
            }
          }
        }

        is TemperatureSensor -> {
          if (isEmulator && sensor.isActive) {
            // && binds tighter than ||, so this reads as a zero age, or as an age over 30 s
            // combined with a 25% chance.
            if (sensor.updateAge == Duration.ZERO || sensor.updateAge > 30.toDuration(DurationUnit.SECONDS) &&
              Random.nextInt(100) >= 75
            ) {
              // Emulated temperatures fall in the range 15 to just under 45.
              sensor.update(floatArrayOf(15+(30*Random.nextFloat())))
            }
          }

          // Stale readings are zeroed when the sensor is available and otherwise cleared, and each
          // of these branches is logged.
          if (sensor.updateAge >= 3.toDuration(DurationUnit.MINUTES)) {
            if (sensor.available) {
              sensor.update(floatArrayOf(0.0F))
            } else {
              sensor.clear()
            }
            log("clear temperature" + " -> " + sensor)
          }
        }

      }
    }

    // Updated flags are read and reset only when a callback exists; without one the flags stay set
    // and an empty list is returned.
    if (callback != null) {
      for (s in sensors) {
        if (s.updated) {
          callback.invoke(s)
          s.updated = false
          updatedList.add(s)
        }
      }
    }

    return updatedList
  }

}
