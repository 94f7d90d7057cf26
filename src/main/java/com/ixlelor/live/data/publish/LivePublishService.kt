/*
 * Keeps a foreground service running while publishing. Each start command reads the mode extra to
 * pick the foreground types: screen projection or camera, each with microphone. It then posts one
 * ongoing notification whose action sends a broadcast to StopPublishReceiver. The notification
 * channel is created in onCreate, before any start command builds the notification.
 */
package com.ixlelor.live.data.publish

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.ixlelor.live.R

/**
 * Intent extra key that onStartCommand reads and compares against PUBLISH_MODE_SCREEN.
 */
const val PUBLISH_EXTRA_MODE = "belgi.live.publish.mode"

const val PUBLISH_MODE_CAMERA = "camera"

/**
 * Only this value is checked. PUBLISH_MODE_CAMERA, any other value, a missing extra or a null
 * intent all get the camera and microphone types.
 */
const val PUBLISH_MODE_SCREEN = "screen"

/**
 * Keeps the process in the foreground while publishing and surfaces an
 * explicit stop action in its notification.
 */
class LivePublishService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val screen = intent?.getStringExtra(PUBLISH_EXTRA_MODE) == PUBLISH_MODE_SCREEN
        // Microphone is always part of the foreground type; the video source differs by mode.
        val type =
            if (screen) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // Every start uses the same NOTIFICATION_ID, so a second start command replaces the one
        // notification instead of adding another.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), type)
        // The stream lives in the process, so a killed process is not restarted into a
        // notification with nothing publishing.
        return START_NOT_STICKY
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means each build reuses one matching stop
     * PendingIntent rather than creating a new one.
     */
    private fun notification(): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.live_launcher_foreground)
        .setContentTitle(getString(R.string.publish_notification_title))
        .setContentText(getString(R.string.e2ee_notice))
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .addAction(
            R.drawable.live_launcher_foreground,
            getString(R.string.publish_stop_action),
            PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, StopPublishReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    private fun createChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel already exists, so the channel is registered only once
        // even if the service is created again.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.publish_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    private companion object {
        const val CHANNEL_ID = "belgi_live_publish"
        const val NOTIFICATION_ID = 42
    }
}
