/*
 * Feeds data messages straight into BelgiMessagingService and reads back which channel slugs got a
 * notification. A per-channel mute and the global notifications switch, flipped through the
 * Profile tab, must each stop a push from being shown.
 */
package com.ixlelor.live.data.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.messaging.RemoteMessage
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes as the messaging service receives them, with the Profile tab's notifications switch. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule(order = 0) val env = LiveTestEnv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = rule.activity.application
    /**
     * Each posted notification's contentIntent is unwrapped to the intent it was built with, and
     * that intent's slug extra names the channel.
     */
    private val shownSlugs
        get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { shadowOf(it.contentIntent).savedIntent.getStringExtra(PushNotifier.EXTRA_SLUG) }

    /**
     * A new service is created for every push, and onMessageReceived is called directly with a
     * slug and a body.
     */
    private fun push(slug: String) = Robolectric.buildService(BelgiMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("app@fcm").addData("slug", slug).addData("body", "$slug is live").build())

    @Test
    fun aPushIsShownUnlessItsChannelIsMutedOrNotificationsAreOff() {
        env.signIn("ayla", "ayla-pass")
        // Posting is allowed before the pushes are sent, so the mute is what decides for the first
        // channel.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppPreferences.setChannelMuted(context, "mert", true)
        push("mert")
        push("deniz")
        assertEquals(listOf("deniz"), shownSlugs)

        val profile = rule.activity.getString(R.string.tab_profile)
        env.waitUntil(rule, 10_000) { rule.onAllNodes(hasText(profile)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(profile).performClick()
        // Relies on the first toggleable node on the Profile tab being the notifications switch.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // Waits for the stored preference itself to turn off before pushing again.
        env.waitUntil(rule, 10_000) { !AppPreferences.notificationsEnabled(context) }
        push("ayla")
        // The list is unchanged, so the push sent after the switch was turned off posted nothing.
        assertEquals(listOf("deniz"), shownSlugs)
    }
}
