package ru.ixsarix.weartracker.common.sensor

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import androidx.core.content.PermissionChecker
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

/**
 * Tracks enter and exit transitions of the listed activity types through the Play services
 * activity recognition client. Results arrive as broadcasts, not through update().
 */
class ActivitySensor: WearSensor(SENSOR_TYPE_ACTIVITY) {
    override fun register(ctx: Context, sm: SensorManager): Boolean {
        if( !super.register(ctx, sm) ) return false
        if( PermissionChecker.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) != PermissionChecker.PERMISSION_GRANTED ) {
            errorMessage = "no permission"
            return false
        }
        val transitions: MutableList<ActivityTransition> = mutableListOf()
        // Each type gets an ENTER and an EXIT entry, so these five types, all that the transition
        // API takes, make a request of ten transitions.
        listOf( // DetectedActivity.* types to track enter/exit for
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.STILL,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING
            ).forEach { type ->
                transitions.add(ActivityTransition.Builder()
                    .setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build()
                )
                transitions.add(ActivityTransition.Builder()
                    .setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                    .build()
                )
        }
        val transitionRequest = ActivityTransitionRequest(transitions)
        val intent = Intent("WearTrackerActivity").setPackage(ctx.packageName)
        // Repeated registration with the same action and request code 0 matches the existing
        // PendingIntent instead of creating another. Mutable: the results are filled into it.
        val pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_MUTABLE)
        log("request activity updates")
        val task = ActivityRecognition.getClient(ctx)
            .requestActivityTransitionUpdates(transitionRequest, pendingIntent)
        task.addOnSuccessListener { log("request activity updates: success") }
        task.addOnFailureListener { e -> log("request activity updates: ${e.message}") }
        // Returns true once the request is issued. The task's success or failure shows up later
        // and only in the log.
        return true
    }
    override fun update(updValues: FloatArray): Boolean {
        return false
    }

    override fun toString(): String {
        return if(available) intValue.toString() else ""
    }
}
