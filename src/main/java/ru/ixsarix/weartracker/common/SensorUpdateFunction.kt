package ru.ixsarix.weartracker.common

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.ixsarix.weartracker.common.sensor.WearSensor

// ссылка на TrackerTracker.onSensorUpdate
internal class SensorUpdateFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, TrackerTracker::class.java, "onSensorUpdate", "onSensorUpdate(Lru/ixsarix/weartracker/common/sensor/WearSensor;)V", 0), Function1<WearSensor, Unit> {

    /**
     * The name and JVM descriptor in the constructor must match onSensorUpdate; a receiver that is
     * not a TrackerTracker throws ClassCastException.
     */
    override fun invoke(p1: WearSensor) {
        (this.receiver as TrackerTracker).onSensorUpdate(p1)
    }
}
