/*
 * Drives MainActivity's login screen with Compose test actions under Robolectric, then reads the
 * session the app kept. Fields and buttons are found by their string-resource labels. Each flow
 * ends by waiting for a string that only the next screen shows. The session getter reads the app's
 * session store afresh on each access, so the assertions see the state after the flow.
 */
package com.ixlelor.live.data

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.stub.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login screen as a user works it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Order 0 makes the environment wrap the compose rule, so it is in place before MainActivity
     * launches and is torn down after it.
     */
    @get:Rule(order = 0) val env = LiveTestEnv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val session: Session? get() = BelgiLiveApp.get(rule.activity).sessionStore.current

    private fun text(id: Int) = rule.activity.getString(id)

    private fun type(label: Int, value: String) = rule.onNodeWithText(text(label)).performTextInput(value)

    private fun submit() = rule.onNodeWithText(text(R.string.login_submit)).performClick()

    /**
     * onAllNodes returns an empty list while the text is missing, where onNodeWithText would fail
     * at once, so the wait can keep polling.
     */
    private fun waitFor(id: Int) =
        env.waitUntil(rule, 10_000) { rule.onAllNodes(hasText(text(id))).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun goodCredentialsStoreTheSessionAndShowTheMainScreen() {
        // Typed with a leading space and a capital letter; the assertion below expects the stored
        // name trimmed and lowercased.
        type(R.string.login_username, " Ayla")
        type(R.string.login_password, "ayla-pass")
        submit()
        waitFor(R.string.tab_profile)
        assertEquals("ayla", session?.username)
        assertTrue(session!!.expiresAtMillis > System.currentTimeMillis())
    }

    @Test
    fun aWrongPasswordAndAnEmptyFieldShowTheLoginError() {
        type(R.string.login_username, "ayla")
        type(R.string.login_password, "wrong-pass")
        submit()
        waitFor(R.string.login_error)
        // The username field is found by the text typed into it, and clearing it leaves an empty
        // field for the second submit.
        rule.onNodeWithText("ayla").performTextClearance()
        submit()
        rule.waitForIdle()
        // The error from the first attempt must still be showing after the empty-field submit.
        rule.onNodeWithText(text(R.string.login_error)).assertExists()
        assertNull(session)
    }

    @Test
    fun aSecondFactorAccountReachesTheCodeStepAndAValidCodeSignsIn() {
        type(R.string.login_username, "deniz")
        type(R.string.login_password, "deniz-pass")
        submit()
        waitFor(R.string.login_2fa_title)
        // The code is computed at run time from the account's shared secret, as an authenticator
        // app would compute it.
        type(R.string.login_2fa_code, StandInServer.totp(StandInServer.DENIZ_SECRET))
        submit()
        waitFor(R.string.tab_profile)
        assertEquals("deniz", session?.username)
    }
}
