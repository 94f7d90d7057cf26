/*
 * Turns an incoming FCM message into a system notification. The slug from the message data drives
 * three things: the mute check against stored preferences, the extra that MainActivity receives,
 * and the notification id, so pushes for one slug replace each other. Title and body prefer the
 * notification payload and fall back to the data keys. A message with no body in either place is
 * dropped.
 */
package com.ixlelor.live.data.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.data.AppPreferences
import com.google.firebase.messaging.RemoteMessage

object PushNotifier {
    /**
     * Intent extra key that carries the slug to MainActivity.
     */
    const val EXTRA_SLUG: String = "belgi.live.push.slug"
    private const val CHANNEL_ID = "belgi_live_push"

    fun show(context: Context, message: RemoteMessage) {
        val data = message.data
        val slug = PushEligibility.deepLinkSlug(data)
        if (!NotificationPolicy.shouldShow(
                globalEnabled = AppPreferences.notificationsEnabled(context),
                mutedSlugs = AppPreferences.mutedChannels(context),
                slug = slug,
            )
        ) {
            return
        }

        // Falls back to the app name, so a title is always set.
        val title = message.notification?.title
            ?: data["title"]?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.app_name)
        // With no body in either payload, nothing is posted.
        val body = message.notification?.body
            ?: data["body"]?.takeIf { it.isNotBlank() }
            ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            slug?.let { putExtra(EXTRA_SLUG, it) }
        }
        // A request code taken from the slug hash keeps pending intents for different slugs
        // distinct, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same
        // code.
        val pending = PendingIntent.getActivity(
            context,
            slug?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creates the channel on first use; later calls reuse it.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH),
            )
        }
        manager.notify(
            NotificationIds.forChannel(slug),
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.live_launcher_foreground)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build(),
        )
    }
}
