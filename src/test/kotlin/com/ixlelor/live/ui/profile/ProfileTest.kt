/*
 * Signs in, opens the Profile tab, and checks the account data, channel settings, language switch,
 * app lock and sign-out against the server and the app's stores. openProfile is the shared start:
 * it signs in, allows notifications and opens the tab. It then waits for the logout button as the
 * sign that the tab has loaded. Server state is read and written under the server's lock. The lock
 * test drives biometrics and the activity lifecycle through Robolectric shadows.
 */
package com.ixlelor.live.ui.profile

import android.Manifest
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.data.AppLockPolicy
import com.ixlelor.live.data.AppPreferences
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The Profile tab as a signed-in user works it, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val env = LiveTestEnv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The app object, which gives direct access to its session store and auth client.
     */
    private val app get() = BelgiLiveApp.get(rule.activity)

    /**
     * Formats the resource with the given arguments, as the screen does for counts and names.
     */
    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun waitForText(label: String) = env.waitUntil(rule, 10_000) { rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    private fun openProfile() {
        env.signIn("ayla", "ayla-pass")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        waitForText(text(R.string.tab_profile))
        rule.onNodeWithText(text(R.string.tab_profile)).performClick()
        waitForText(text(R.string.profile_logout))
    }

    @Test
    fun showsTheAccountAndTheOwnChannelWithItsFollowers() {
        // Another account starts following this one before the tab loads, so the follower count
        // should read 1.
        synchronized(env.server) { env.server.account("mert").follows += "ayla" }
        openProfile()
        waitForText(text(R.string.profile_followers, 1))
        rule.onNodeWithText("ayla").assertExists()
        rule.onNodeWithText(text(R.string.profile_channel, "Evening acoustic set")).assertExists()
    }

    @Test
    fun channelSettingsKeepSaveOffForABlankTitleAndSaveTitleAndCategory() {
        openProfile()
        waitForText(text(R.string.channel_settings_title))
        click(text(R.string.channel_settings_title))
        waitForText("Evening acoustic set")
        rule.onNodeWithText("Evening acoustic set").performTextClearance()
        // A cleared title leaves Save disabled.
        rule.onNodeWithText(text(R.string.save)).assertIsNotEnabled()
        rule.onNodeWithText(text(R.string.studio_title_hint)).performTextInput("Late jazz")
        // The category field shows its current value; clicking it opens the list that holds the
        // new choice.
        waitForText("Music")
        click("Music")
        waitForText("Talk")
        click("Talk")
        click(text(R.string.save))
        waitForText(text(R.string.channel_settings_saved))
        synchronized(env.server) {
            assertEquals("Late jazz", env.server.channel("ayla").title)
            // The screen shows the category's label, while the server stores its lowercase id.
            assertEquals("talk", env.server.channel("ayla").category)
        }
    }

    @Test
    fun choosingALanguageRecreatesTheActivityInItAndUyghurLaysOutRightToLeft() {
        openProfile()
        // Kept so the test can tell when a recreated activity replaces it.
        val before = rule.activity
        click(text(R.string.profile_language_system))
        // The language list opens from the entry that shows the system language.
        waitForText("ئۇيغۇرچە")
        click("ئۇيغۇرچە")
        env.waitUntil(rule, 10_000) { rule.activity !== before }
        // The new activity's configuration carries the chosen locale.
        assertEquals("ug", rule.activity.resources.configuration.locales[0].language)
        waitForText(text(R.string.tab_discover))
        // The tabs run right to left: the first, Discover, stands right of the last, Profile.
        val (discover, profile) = listOf(R.string.tab_discover, R.string.tab_profile)
            .map { rule.onNode(hasText(text(it)) and isSelectable()).fetchSemanticsNode().boundsInRoot }
        assertTrue(discover.left > profile.left)
    }

    @Test
    fun theLockLocksAtOnceABiometricResultUnlocksAndAReturnAfterTheTimeoutLocksAgain() {
        // Reports that biometrics can authenticate, so the lock can be turned on.
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        openProfile()
        // Relies on the second toggleable node on the tab being the lock switch.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // Turning the lock on shows the unlock screen at once, before any prompt is answered.
        waitForText(text(R.string.lock_unlock))
        env.waitUntil(rule, 10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A successful prompt result takes the app back to the tabs.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText(text(R.string.tab_profile))

        // Background past the timeout (ProcessLifecycleOwner reports the stop after a delay).
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The recorded background time is moved back by exactly one timeout, so a full timeout has
        // passed by the time the app resumes.
        AppPreferences.setLastBackgroundAt(app, AppPreferences.lastBackgroundAt(app) - AppLockPolicy.TIMEOUT_MS)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Resuming after that shows the unlock screen again.
        waitForText(text(R.string.lock_unlock))
    }

    @Test
    fun signingOutAfterConfirmingTellsTheServerAndShowsTheLogin() {
        openProfile()
        // Saved before sign-out, so the test can check afterwards that the server no longer
        // accepts it.
        val refreshToken = app.sessionStore.current!!.refreshToken
        click(text(R.string.profile_logout))
        // The confirm action is matched only inside the dialog, not the button that opened it.
        rule.onNode(hasText(text(R.string.action_confirm)) and hasAnyAncestor(isDialog())).performClick()
        waitForText(text(R.string.login_submit))
        assertNull(app.sessionStore.current)
        // runCatching turns the refused refresh into a failure result instead of failing the test.
        assertTrue(runCatching { runBlocking { app.authClient.refresh(refreshToken) } }.isFailure)
    }
}
