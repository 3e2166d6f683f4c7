/*
 * Builds the ongoing notification that the tracker's foreground service shows.
 * createServiceNotification first registers a low-importance channel named after the package, then
 * builds a notification on that channel whose tap opens TrackerApp.serviceActivityClass.
 * Registering the channel on every call is harmless, since the platform treats a repeated
 * createNotificationChannel with the same id as an update.
 */
package ru.ixsarix.weartracker.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

class NotificationsManager {
    private val context get() = TrackerApp.instance

    /**
     * The foreground service notification; a tap opens the app's service activity.
     */
    fun createServiceNotification(): Notification {
        // The channel must exist before Notification.Builder uses its id, which is why it is
        // created here on each call and not only once elsewhere.
        val channelId = "${context.packageName}.service"
        val channel = NotificationChannel(channelId,
            context.getString(R.string.service_notification_channel_name), NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // Request code 0 with FLAG_IMMUTABLE, so the notification cannot change the intent's
        // extras later.
        val intent = PendingIntent.getActivity(context, 0,
            Intent(context, TrackerApp.serviceActivityClass), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.wear_tracker_round_white_48)
            .setContentTitle(TrackerApp.appTitle)
            .setContentText(context.getString(R.string.service_notification_text))
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
    }
}
