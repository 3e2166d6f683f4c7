package ru.ixsarix.weartracker.common

import ru.ixsarix.weartracker.common.sensor.WearSensor

// ссылка на TrackerTracker.onSensorUpdate
internal class SensorUpdateFunction(private val receiver: Any) : Function1<WearSensor, Unit> {

    /**
     * A receiver that is not a TrackerTracker throws ClassCastException.
     */
    override fun invoke(p1: WearSensor) {
        (this.receiver as TrackerTracker).onSensorUpdate(p1)
    }
}
