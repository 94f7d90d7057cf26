/*
 * Follows the Studio tab's PC button to the PC key screen and checks what the server holds against
 * what the screen shows. openPcKey signs in, selects the Studio tab and opens the screen. The key
 * helper reads the server's current key under the server's lock, and masked builds the text shown
 * before a reveal. One test reveals and resets the key with a one-time code. The other starts from
 * an account without a second factor and follows the gate into setup.
 */
package com.ixlelor.live.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.stub.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The PC key screen behind the studio's PC button, and the 2FA setup its gate leads to. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PcKeyTest {
    @get:Rule(order = 0) val env = LiveTestEnv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)

    private fun waitFor(label: String) = env.waitUntil(rule, 10_000) { rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /** The PC key screen does not scroll. */
    private fun press(label: String) = rule.onNodeWithText(label).performClick()

    private fun key(slug: String) = synchronized(env.server) { env.server.channel(slug).pcKey }

    /**
     * For example, a key ending in abcd shows as live_ followed by eight bullets and then abcd.
     */
    private fun masked(key: String) = "live_" + "•".repeat(8) + key.takeLast(4)

    private fun openPcKey(username: String) {
        env.signIn(username, "$username-pass")
        // isSelectable picks out the tab itself from any other node with the same text.
        env.waitUntil(rule, 10_000) { rule.onAllNodes(hasText(text(R.string.tab_studio)) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text(R.string.tab_studio)) and isSelectable()).performClick()
        waitFor("PC")
        click("PC")
        waitFor(text(R.string.pc_key_title))
    }

    @Test
    fun aValidCodeRevealsAndResetsTheKeyAndAWrongOneIsRefused() {
        openPcKey("deniz")
        val before = key("deniz")
        waitFor(masked(before))
        // A value that cannot be a valid code must bring up the error, not the key.
        rule.onNodeWithText(text(R.string.twofa_code)).performTextInput("not-a-code")
        press(text(R.string.pc_key_show))
        waitFor(text(R.string.pc_key_error))

        // Replacement rather than input, so the wrong text does not stay in front of the new code.
        rule.onNodeWithText(text(R.string.twofa_code)).performTextReplacement(StandInServer.totp(StandInServer.DENIZ_SECRET))
        press(text(R.string.pc_key_show))
        waitFor(text(R.string.pc_key_revealed))
        // The clickable node inside the revealed section shows the full key, which must then
        // appear in plain text.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText(text(R.string.pc_key_revealed)))).performClick()
        waitFor(before)

        press(text(R.string.pc_key_reset))
        // The reset is checked on the server first; the screen must then mask the new key.
        env.waitUntil(rule, 10_000) { key("deniz") != before }
        waitFor(masked(key("deniz")))
    }

    @Test
    fun withoutASecondFactorTheGateLeadsToSetupWhichGivesSecretAndRecoveryCodes() {
        env.server.addAccount("eda", "eda-pass")
        openPcKey("eda")
        waitFor(text(R.string.twofa_required))
        press(text(R.string.twofa_setup_open))
        waitFor(text(R.string.twofa_password))
        rule.onNodeWithText(text(R.string.twofa_password)).performTextInput("eda-pass")
        click(text(R.string.twofa_start))
        // The pending secret exists only once setup has started, so the test waits for it before
        // reading it.
        env.waitUntil(rule, 10_000) { synchronized(env.server) { env.server.account("eda").pendingSecret } != null }
        val secret = synchronized(env.server) { env.server.account("eda").pendingSecret!! }
        waitFor(secret)
        rule.onNodeWithText(text(R.string.twofa_code)).performTextInput(StandInServer.totp(secret))
        click(text(R.string.twofa_enable))
        waitFor(text(R.string.twofa_recovery))
        // The codes are copied under the lock, so waiting for each one on screen runs outside the
        // lock.
        synchronized(env.server) { env.server.account("eda").recoveryCodes.toList() }.forEach { waitFor(it) }
    }
}
