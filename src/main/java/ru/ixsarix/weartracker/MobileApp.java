/*
 * Sets up the mobile application at startup. It adds five sensor objects to the inherited sensors
 * list, then creates a ModelHolder and a Tracker bound to it. The tracker is published through the
 * static AppConstants.tracker and gets a SensorHub whose updates are routed back to the tracker.
 * Finally it walks the tracker's sensors, stores each recognised one in the tracker's matching
 * typed field, and logs one line saying which were recognised.
 */
package ru.ixsarix.weartracker;

import kotlin.jvm.internal.Intrinsics;

import tracking.ModelHolder;
import tracking.Tracker;

import app.AppConstants;
import app.ReceiverCallback;

import sensing.BatterySensor;
import sensing.HeartRateSensor;
import sensing.LocationSensor;
import sensing.MotionSensor;
import sensing.PhoneSensor;
import sensing.Sensor;
import sensing.SensorHub;

import java.util.ArrayList;

import ru.ixsarix.weartracker.ui.main.MainActivity;

public final class MobileApp extends AppConstants {
    public ModelHolder bridge;

    @Override
    public final void onCreate() {
        // Assigned before super.onCreate(), so the base class sees this version string if it reads
        // it during its own onCreate.
        version = "1.2.11.M";
        super.onCreate();
        mainActivityClass = MainActivity.class;

        ArrayList sensorList = sensors;
        sensorList.add(new HeartRateSensor(100001));
        sensorList.add(new LocationSensor());
        sensorList.add(new MotionSensor());
        sensorList.add(new PhoneSensor());
        {
            BatterySensor sensor = new BatterySensor(100006);
            sensor.title = "";
            sensor.subtitle = "";
            sensorList.add(sensor);
        }
        bridge = new ModelHolder(this);
        Tracker tracker = new Tracker(bridge);
        AppConstants.tracker = tracker;
        tracker.log(">>> create");
        StringBuilder builder = new StringBuilder();
        try {
            tracker.log("get sensor manager");
            // Any exception from here to the end of the try block is caught below and only logged,
            // so startup goes on without a sensor hub or typed sensor fields.
            tracker.sensorHub =
                    new SensorHub(Tracker.getSensorManager(),
                    new ReceiverCallback(1, tracker, Tracker.class, "onSensorUpdate", "onSensorUpdate(Lru/ixsarix/weartracker/common/sensor/WearSensor;)V", 0, 0));
            builder.setLength(0);
            builder.append("prepare sensors:");
            // hand each known sensor to the tracker and note whether its type is supported
            for (Sensor sensor : (ArrayList<Sensor>) tracker.sensors) {
                // Each sensor appends its name and then true or false. For example, a
                // HeartRateSensor named hr gives " hr.true", and a sensor of any other class gives
                // " hr.false[unsupported]". If two sensors share a class, the later one overwrites
                // the typed field.
                builder.append(" " + sensor.name + ".");
                boolean supported = true;
                if (sensor instanceof HeartRateSensor) {
                    tracker.heartRateSensor = (HeartRateSensor) sensor;
                } else if (sensor instanceof LocationSensor) {
                    tracker.locationSensor = (LocationSensor) sensor;
                } else if (sensor instanceof MotionSensor) {
                    tracker.motionSensor = (MotionSensor) sensor;
                } else if (sensor instanceof PhoneSensor) {
                    tracker.phoneSensor = (PhoneSensor) sensor;
                } else if (sensor instanceof BatterySensor) {
                    tracker.batterySensor = (BatterySensor) sensor;
                } else {
                    supported = false;
                }
                builder.append(supported);
                if (!supported) {
                    builder.append("[unsupported]");
                }
            }
            String string = builder.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            tracker.log(string);
        } catch (Exception e) {
            tracker.log("  X: " + e);
        }
    }
}
