/*
 * Robolectric tests that sign an account in, launch MainActivity on the deep link to channel ayla
 * and drive the Compose screen, then check both what is shown and the server's state. watchAyla
 * must run first in every test: it is the only place that sets scenario, which close() needs.
 * Every wait polls with a 10-second limit while the main looper runs. playerUrl reaches into the
 * view tree to read which URL the screen's player was given.
 */
package com.ixlelor.live.ui.watch

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.data.AppPreferences
import com.ixlelor.live.data.live.LiveClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watch screen opened by a link, as a viewer (mert) and as the owner (ayla) of channel "ayla". */
@RunWith(RobolectricTestRunner::class)
class WatchScreenTest {
    /**
     * Order 0 makes env the outer rule, so it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0) val env = LiveTestEnv()
    /**
     * An empty rule is used because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set only by watchAyla; a test that skips it makes close() throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun close() = scenario.close()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Waits while the main looper runs, so the app's coroutines go on between checks. */
    private fun waitUntil(condition: () -> Boolean) = env.waitUntil(rule, 10_000, condition)

    /**
     * Matches by substring because labels sit inside longer text, such as the "can: earlier today"
     * chat line.
     */
    private fun waitFor(label: String) = waitUntil { rule.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in, opens belgicanli://ayla and waits until the server has its socket. */
    private fun watchAyla(username: String) {
        env.signIn(username, "$username-pass")
        // The deep link carries the channel slug, so the app opens the watch screen instead of its
        // start screen.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(Uri.parse("belgicanli://ayla")))
        waitFor("Evening acoustic set")
        // Events reach only sockets the server has registered, so later count and chat checks
        // would race without this wait.
        waitUntil { env.server.socketCount(username) > 0 }
    }

    private fun scrollTo(label: String): SemanticsNodeInteraction {
        // onNode needs exactly one scrollable node; scrolling composes the lazily laid-out item
        // before it is looked up.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label, substring = true))
        return rule.onNodeWithText(label, substring = true)
    }

    /** The URL of the media item in the screen's player, reached through the player's surface. */
    private fun playerUrl(): String? {
        var url: String? = null
        scenario.onActivity { activity ->
            fun View.surface(): SurfaceView? =
                this as? SurfaceView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).surface() } }
            // Searches the decor view depth-first for the first SurfaceView and takes the first
            // callback on its Robolectric fake holder.
            val callback = shadowOf(activity.window.decorView.surface()!!).fakeSurfaceHolder.callbacks.first()
            // Reads the callback's outer instance through the synthetic this$0 field; the cast
            // assumes that outer object is the Player.
            val player = callback.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(callback) as Player
            // Null when the player has no media item yet.
            url = player.currentMediaItem?.localConfiguration?.uri?.toString()
        }
        return url
    }

    @Test
    fun aLiveChannelShowsTitleViewersAsTheyComeAndGoAndPlaysTheServersStreamUrl() {
        watchAyla("mert")
        // 121 is the seeded 120 plus mert, who is counted once he asks for ayla's stream URL as a
        // non-owner.
        waitFor(text(R.string.viewers_count, 121))
        val can = env.watch("can", "ayla")
        waitFor(text(R.string.viewers_count, 122))
        // Closing can's socket takes can out of the count, 122 back to 121.
        can.close()
        waitFor(text(R.string.viewers_count, 121))
        rule.onNodeWithText(text(R.string.live_recording)).assertExists()
        val url = playerUrl()!!
        assertTrue(url, url.startsWith(env.server.url) && "ayla" in url)
    }

    @Test
    fun aStreamStartedElsewhereIsShown() {
        watchAyla("mert")
        // Ayla is already live, so this start sends live.stream.replaced instead of live.started.
        env.server.setLive("ayla", true)
        waitFor(text(R.string.stream_replaced))
    }

    @Test
    fun chatShowsEarlierMessagesOwnMessageFromTheSocketAndOthersMessages() {
        // Posted before mert opens the channel, so it can only appear through the chat history
        // fetch.
        env.server.postChat("ayla", "can", "earlier today")
        watchAyla("mert")
        scrollTo(text(R.string.chat_hint)).performTextInput("hello from mert")
        waitFor("can: earlier today")
        scrollTo(text(R.string.send)).performClick()
        waitFor("mert: hello from mert")
        env.server.postChat("ayla", "ayla", "welcome mert")
        waitFor("ayla: welcome mert")
        // Ayla's message is from the owner, so it carries the host role.
        rule.onNodeWithText(text(R.string.chat_role_host)).assertExists()
    }

    @Test
    fun followChangesTheButtonAndTheChannelTab() {
        watchAyla("mert")
        rule.onNodeWithText(text(R.string.follow)).performClick()
        waitFor(text(R.string.unfollow))
        assertTrue("ayla" in env.server.account("mert").follows)
        // After leaving the screen, the followed channel must show under the channel tab.
        rule.onNodeWithText(text(R.string.web_go_back)).performClick()
        rule.onNode(hasText(text(R.string.tab_channel)) and isSelectable()).performClick()
        waitFor("Evening acoustic set")
    }

    @Test
    fun reportReachesTheServerAndMuteStoresTheSlug() {
        watchAyla("mert")
        rule.onNodeWithText(text(R.string.action_more)).performClick()
        rule.onNodeWithText(text(R.string.report)).performClick()
        rule.onNodeWithText(text(R.string.reason_spam)).performClick()
        rule.onNodeWithText(text(R.string.report_description)).performTextInput("bot links")
        rule.onNodeWithText(text(R.string.report)).performClick()
        // The report is sent asynchronously, so the test polls before reading the single entry.
        waitUntil { env.server.channel("ayla").reports.isNotEmpty() }
        val report = env.server.channel("ayla").reports.single()
        assertEquals(listOf("mert", "spam", "bot links"), listOf(report.reporter, report.reason, report.description))

        rule.onNodeWithText(text(R.string.action_more)).performClick()
        rule.onNodeWithText(text(R.string.action_mute)).performClick()
        // Lets the mute click's work finish before preferences are read.
        rule.waitForIdle()
        assertEquals(setOf("ayla"), AppPreferences.mutedChannels(app))
    }

    @Test
    fun ownerSlowModeBanAndUnbanReachTheServerAndAnEmptyUserIdFails() {
        // As the owner, ayla sees the moderation controls, and her own viewing is not counted.
        watchAyla("ayla")
        scrollTo(text(R.string.mod_slow, 10)).performClick()
        waitUntil { env.server.channel("ayla").slowMode == 10 }
        waitFor(text(R.string.mod_applied))
        scrollTo(text(R.string.mod_user_id)).performTextInput("mert")
        scrollTo(text(R.string.mod_ban)).performClick()
        waitUntil { "mert" in env.server.channel("ayla").bans }
        scrollTo(text(R.string.mod_unban)).performClick()
        waitUntil { env.server.channel("ayla").bans.isEmpty() }
        rule.onNodeWithText(text(R.string.mod_applied)).assertExists()
        // Finds the user-id field by the text it holds and empties it; a ban with no user then has
        // to fail.
        rule.onNodeWithText("mert").performTextClearance()
        scrollTo(text(R.string.mod_ban)).performClick()
        waitFor(text(R.string.mod_failed))
    }

    @Test
    fun aRecordingPlaysItsVodUrlAndALockedOneIsNotDeleted() {
        watchAyla("ayla")
        // 3_600_000 ms is 1 h, the duration of rec-ayla-2, the unlocked recording.
        scrollTo(text(R.string.recording_duration, LiveClock.format(3_600_000))).performClick()
        waitFor(text(R.string.back_to_live))
        waitUntil { playerUrl().orEmpty().let { it.startsWith(env.server.url) && "rec-ayla-2" in it } }
        // 5_400_000 ms is 1.5 h, the duration of rec-ayla-1, which the server refuses to delete as
        // locked.
        val locked = text(R.string.recording_duration, LiveClock.format(5_400_000))
        scrollTo(locked)
        // Each row has its own delete button, so hasParent picks the one in the locked recording's
        // row.
        rule.onNode(hasText(text(R.string.recording_delete)) and hasParent(hasText(locked))).performClick()
        waitFor(text(R.string.recording_locked))
        // Both seeded recordings are still there after the refused delete.
        assertEquals(2, env.server.recordings("ayla").size)
    }
}
