/*
 * Drives the Studio tab through a broadcast and checks the server's channel state, the publisher
 * in PublisherHolder and the foreground publish service. openStudio signs in, grants camera,
 * microphone and notification permissions, and fills in title and category. goLive presses start
 * and waits until the server reports the channel live and the chat input shows. startedService
 * takes started-service intents off Robolectric's queue one at a time, so later checks see the
 * next one. Waits in this file allow 20 s.
 */
package com.ixlelor.live.ui.studio

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.data.publish.LivePublishService
import com.ixlelor.live.data.publish.PublisherHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The studio as a broadcaster works it, against the stand-in server and the publisher stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StudioTest {
    @get:Rule(order = 0) val env = LiveTestEnv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    /**
     * Fails with a NullPointerException if no publisher has been set in the holder yet.
     */
    private val camera get() = PublisherHolder.publisher!!

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    private fun waitForText(label: String) = until { rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Read under the server's lock, as every server access in these tests is.
     */
    private fun live(slug: String) = synchronized(env.server) { env.server.channel(slug).isLive }

    /** Waits for a state outside the UI, letting the main looper run the app's coroutines meanwhile. */
    private fun until(condition: () -> Boolean) = env.waitUntil(rule, 20_000, condition)

    /** Signs in, grants the runtime permissions, opens the Studio tab and fills title and category. */
    private fun openStudio(username: String, title: String = "Morning talk") {
        env.signIn(username, "$username-pass")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        waitForText(text(R.string.tab_studio))
        rule.onNodeWithText(text(R.string.tab_studio)).performClick()
        // The field is found by its label text and scrolled into view before typing.
        rule.onNodeWithText("Title").performScrollTo().performTextInput(title)
        click("Category")
        waitForText("Talk")
        rule.onNodeWithText("Talk").performClick()
    }

    private fun goLive(username: String) {
        click(text(R.string.studio_start))
        until { live(username) }
        waitForText("Message")
    }

    /**
     * Waits for a started service and then removes it from the queue, so a later call sees only a
     * newer one.
     */
    private fun startedService(): Intent {
        until { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    @Test
    fun goingLiveFromTheCameraCountsDownStreamsChatsAndStopsWithASummary() {
        // A title made of spaces counts as blank: start stays disabled until a real title replaces
        // it.
        openStudio("deniz", title = "   ")
        rule.onNodeWithText(text(R.string.studio_start)).assertIsNotEnabled()
        rule.onNodeWithText("Title").performTextReplacement("Morning talk")
        // The 720p choice must reach the publisher as 1280 x 720 at the bitrate asserted below.
        click("720p")
        val start = rule.onNodeWithText(text(R.string.studio_start)).performScrollTo()
        rule.mainClock.autoAdvance = false
        start.performClick()
        // The clock is held and stepped frame by frame, so each count shows before the next.
        for (second in listOf("3", "2", "1")) {
            rule.waitUntil(20_000) {
                rule.mainClock.advanceTimeByFrame()
                rule.onAllNodesWithText(second).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // Automatic advance is restored once the count has shown, so the rest of the test runs on
        // normal frame timing.
        rule.mainClock.autoAdvance = true
        until { live("deniz") }
        assertTrue(camera.isStreaming)
        assertEquals(listOf(1280, 720, 2_500_000), listOf(camera.streamWidth, camera.streamHeight, camera.bitrate))
        // The publish URL carries the channel name and a key that begins with sk_.
        assertTrue(camera.streamUrl!!.startsWith("rtmp://127.0.0.1:1935/live/deniz?key=sk_"))
        assertEquals("Morning talk", synchronized(env.server) { env.server.channel("deniz").title })
        val service = startedService()
        assertEquals(LivePublishService::class.java.name, service.component?.className)
        // This extra tells the service that it publishes from the camera.
        assertEquals("camera", service.getStringExtra("belgi.live.publish.mode"))

        // Chat is posted only after the studio's socket to the server is open, so the message has
        // a listener.
        until { env.server.socketCount("deniz") > 0 }
        env.server.postChat("deniz", "ayla", "hello studio")
        waitForText("ayla: hello studio")
        rule.onNodeWithText("Message").performTextInput("thanks")
        click("Send")
        // The reply counts as sent once the server's chat holds it.
        until { synchronized(env.server) { env.server.channel("deniz").chat.any { it.text == "thanks" } } }

        // Two watchers raise the viewer count to 2, and closing one brings it back to 1.
        val ayla = env.watch("ayla", "deniz")
        val mert = env.watch("mert", "deniz")
        waitForText(text(R.string.viewers_count, 2))
        mert.close()
        waitForText(text(R.string.viewers_count, 1))

        click(text(R.string.studio_stop))
        // Matches the Stop inside the confirmation dialog, not the studio's own stop button.
        rule.onNode(hasText("Stop") and hasAnyAncestor(isDialog())).performClick()
        until { !live("deniz") }
        assertFalse(camera.isStreaming)
        // Stopping the broadcast also stopped the foreground publish service.
        assertEquals(LivePublishService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        waitForText("Broadcast summary")
        // The summary line reads one viewer, matching the count just before the stop.
        rule.onNode(hasText("Viewers: 1", substring = true)).assertExists()
        // A stop the user asked for shows no connection-lost message.
        rule.onNodeWithText(text(R.string.connection_lost)).assertDoesNotExist()
        ayla.close()
    }

    @Test
    fun leavingTheStudioTabWhileLiveEndsTheBroadcastOnTheServer() {
        openStudio("deniz")
        goLive("deniz")
        // Only switching tabs, with no stop button pressed, must end the broadcast on the server.
        rule.onNodeWithText(text(R.string.tab_discover)).performClick()
        until { !live("deniz") }
    }

    @Test
    fun theNotificationStopActionStopsTheBroadcast() {
        openStudio("deniz")
        goLive("deniz")
        val intent = startedService()
        // A service instance is built from the same intent the app started it with.
        val service = Robolectric.buildService(LivePublishService::class.java, intent).create().get()
        // Not restarted after the process dies, since the stream dies with it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1))
        // single() requires the notification to carry exactly one action; sending its
        // PendingIntent acts like a tap on it.
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        // Runs what the action posted to the main thread before the wait below.
        shadowOf(Looper.getMainLooper()).idle()
        until { !live("deniz") }
        assertFalse(camera.isStreaming)
        assertEquals(LivePublishService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The studio is back in its idle state, with the start button shown.
        rule.onNodeWithText(text(R.string.studio_start)).performScrollTo().assertExists()
    }

    @Test
    fun anAccountUnder18IsToldWhyAndCannotGoLive() {
        openStudio("can")
        click(text(R.string.studio_start))
        waitForText(text(R.string.age_text))
        // An account under 18 gets only the explanation, with no confirm button.
        rule.onNodeWithText(text(R.string.age_confirm)).assertDoesNotExist()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(text(R.string.age_text)).assertDoesNotExist()
        assertFalse(live("can"))
    }

    @Test
    fun anAccountOfUnknownAgeConfirmsTheAgeConsentOnce() {
        // A null birthday leaves the account's age unknown.
        env.server.addAccount("eda", "eda-pass", birthday = null)
        openStudio("eda")
        click(text(R.string.studio_start))
        waitForText(text(R.string.age_text))
        assertFalse(live("eda"))
        rule.onNodeWithText(text(R.string.age_confirm)).performClick()
        until { live("eda") }
        // The consent is stored per account in the app's consent store.
        assertTrue(runBlocking { BelgiLiveApp.get(app).ageConsentStore.consent("eda").first() })
        waitForText("Message")
        click(text(R.string.studio_stop))
        rule.onNode(hasText("Stop") and hasAnyAncestor(isDialog())).performClick()
        // OK closes what is shown after the stop, before the second start.
        rule.onNodeWithText("OK").performClick()
        // The second start goes live without asking for consent again.
        goLive("eda")
    }

    @Test
    fun refusingScreenCaptureShowsTheDenial() {
        openStudio("deniz")
        // Screen selects screen capture instead of the camera.
        click("Screen")
        click(text(R.string.studio_start))
        // Starting a screen broadcast asks for capture permission through an activity started for
        // a result.
        until { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // Answering that request with RESULT_CANCELED plays the user declining.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitForText(text(R.string.studio_projection_denied))
        assertFalse(live("deniz"))
    }
}
