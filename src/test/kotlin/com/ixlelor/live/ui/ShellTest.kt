/*
 * Exercises the signed-in shell end to end: system-bar insets on the login, Discover and channel
 * screens, the four tabs, and Discover's search, category and sort. It also covers opening
 * channels from cards and links, and the update banner. Helpers find tabs as selectable nodes and
 * channel cards by their @ line. Links are delivered to the running activity as new intents. The
 * update tests publish a build on the server before recreating the activity.
 */
package com.ixlelor.live.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.platform.app.InstrumentationRegistry
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.MainActivity
import com.ixlelor.live.R
import com.ixlelor.live.data.AppPreferences
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The signed-in app shell: tabs, Discover, opening channels, deep links and the update banner. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    @get:Rule(order = 0) val env = LiveTestEnv()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application

    /** Starts the app again, so it reads what the server now serves at start. */
    private fun restart() = rule.activityRule.scenario.recreate()

    /** Hands the running app a link, as Android does for a tapped link. */
    private fun open(link: String) = rule.runOnUiThread {
        // callActivityOnNewIntent hands the intent to the activity already running instead of
        // launching a new one, and runs it on the UI thread.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun text(id: Int) = app.getString(id)

    private fun waitFor(label: String) = env.waitUntil(rule, 10_000) { rule.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A tab label can also appear as other text on screen; isSelectable narrows the match to the
     * tab itself.
     */
    private fun tab(id: Int) = rule.onNode(hasText(text(id)) and isSelectable())

    /** The "@username" line of each channel card shown, top to bottom. */
    private fun cards() = rule.onAllNodes(hasText("@", substring = true)).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].first { it.startsWith("@") }.text }

    /**
     * Polls the card list until the predicate holds, so a test can state the whole expected order
     * at once.
     */
    private fun waitForCards(expected: (List<String>) -> Boolean) = env.waitUntil(rule, 10_000) { expected(cards()) }

    /** Where a node lies in the window, in px. */
    private fun bounds(label: String) = rule.onNode(hasText(label) and !isSelectable()).fetchSemanticsNode().boundsInRoot

    /** Hands the window a 96 px status bar and a 64 px navigation bar, as a phone does once a screen shows. */
    private fun giveSystemBars() = rule.runOnUiThread {
        // Only the top of the status bars and the bottom of the navigation bars are set; the other
        // sides stay zero.
        val bars = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 96, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 64))
            .build()
        // Dispatched from the decor view, so the insets travel down the view tree to the Compose
        // content.
        ViewCompat.dispatchApplyWindowInsets(rule.activity.window.decorView, bars)
    }

    @Test
    fun screensKeepClearOfTheSystemBarsAndTheTabsArePaddedOnce() {
        val launch = rule.activity.intent
        // The root's bottom is the window height in px, taken before any bars are given; the tab
        // bar must end 64 px above it.
        val height = rule.onRoot().fetchSemanticsNode().boundsInRoot.bottom
        waitFor(text(R.string.login_title))
        // Bars are given after each screen is showing, so each screen is checked for reacting to
        // an inset change.
        giveSystemBars()
        assertTrue(bounds(text(R.string.login_title)).top >= 96)

        env.signIn("ayla", "ayla-pass")
        waitFor(text(R.string.search_hint))
        val searchTop = bounds(text(R.string.search_hint)).top
        giveSystemBars()
        // The search field moves down by exactly the 96 px status bar, which shows the inset is
        // applied once and not added again by a nested screen.
        assertEquals(searchTop + 96, bounds(text(R.string.search_hint)).top)
        // Likewise, the tab bar ends exactly 64 px above the window bottom.
        assertEquals(height - 64, tab(R.string.tab_discover).fetchSemanticsNode().boundsInRoot.bottom)

        open("belgicanli://mert")
        waitFor(text(R.string.web_go_back))
        giveSystemBars()
        assertTrue(bounds(text(R.string.web_go_back)).top >= 96)
        // The channel's scrollable content must end at or above the navigation bar.
        assertTrue(rule.onNode(hasScrollToNodeAction()).fetchSemanticsNode().boundsInRoot.bottom <= height - 64)
        // ActivityScenario finds its activity again by the launching intent, which the link replaced.
        rule.activity.intent = launch
    }

    @Test
    fun theFourTabsShowAndSwitch() {
        env.signIn("ayla", "ayla-pass")
        waitFor(text(R.string.search_hint))
        // Discover is the tab selected right after sign-in.
        tab(R.string.tab_discover).assertIsSelected()
        tab(R.string.tab_channel).performClick().assertIsSelected()
        waitFor(text(R.string.channel_title))
        tab(R.string.tab_studio).performClick().assertIsSelected()
        waitFor(text(R.string.e2ee_notice))
        tab(R.string.tab_profile).performClick().assertIsSelected()
        waitFor(text(R.string.profile_logout))
        tab(R.string.tab_discover).performClick()
        waitFor(text(R.string.search_hint))
    }

    @Test
    fun discoverListsChannelsAndSearchCategoryAndSortChangeTheList() {
        // Set live before sign-in, so the first Discover load already includes it.
        env.server.setLive("deniz", true, viewers = 5)
        env.signIn("ayla", "ayla-pass")
        waitForCards { it == listOf("@ayla", "@mert", "@deniz") }
        rule.onNodeWithText(text(R.string.search_hint)).performTextInput("speed")
        // A search term that leaves only one of the three cards.
        waitForCards { it == listOf("@mert") }
        rule.onNodeWithText(text(R.string.search_hint)).performTextClearance()
        // The search is cleared first, so only the category filters the list.
        rule.onNodeWithText("Music").performClick()
        waitForCards { it == listOf("@ayla") }
        rule.onNodeWithText(text(R.string.category_all)).performClick()
        rule.onNodeWithText(text(R.string.sort_new)).performClick()
        // Only the first card is checked after choosing the sort_new order.
        waitForCards { it.firstOrNull() == "@deniz" }
    }

    @Test
    fun aCardOpensItsChannelAndBackReturnsToDiscover() {
        env.signIn("ayla", "ayla-pass")
        waitFor("Speedrun practice")
        rule.onNodeWithText("Speedrun practice").performClick()
        waitFor(text(R.string.web_go_back))
        // The card's title is shown on the channel screen, while Discover's search field is gone.
        rule.onNodeWithText("Speedrun practice").assertExists()
        rule.onNodeWithText(text(R.string.search_hint)).assertDoesNotExist()
        // Back is sent through the activity's dispatcher on the UI thread, as a system back press
        // would be.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(text(R.string.search_hint))
    }

    @Test
    fun linksOpenTheirChannel() {
        env.signIn("ayla", "ayla-pass")
        waitFor(text(R.string.search_hint))
        val launch = rule.activity.intent
        open("belgicanli://mert")
        waitFor("Speedrun practice")
        rule.onNodeWithText(text(R.string.web_go_back)).assertExists()
        // The app's own scheme and a web link both open their channel.
        open("https://stream-site.example/ayla")
        waitFor("Evening acoustic set")
        // ActivityScenario finds its activity again by the launching intent, which the links replaced.
        rule.activity.intent = launch
    }

    @Test
    fun laterHidesTheBannerAndRemembersTheVersion() {
        env.server.publishUpdate(21, "0.13.0", "new build".toByteArray())
        restart()
        // The banner text is formatted with the published version name.
        waitFor(app.getString(R.string.update_available, "0.13.0"))
        rule.onNodeWithText(text(R.string.update_later)).performClick()
        rule.onNodeWithText(text(R.string.update_title)).assertDoesNotExist()
        // Later stores the dismissed version code, which is 21 here, the same code that was
        // published.
        assertEquals(21, AppPreferences.dismissedUpdateCode(app))
    }

    @Test
    fun updateDownloadsChecksTheDigestAndStartsTheInstaller() {
        val apk = "new build".toByteArray()
        env.server.publishUpdate(21, "0.13.0", apk)
        restart()
        waitFor(text(R.string.update_download))
        rule.onNodeWithText(text(R.string.update_download)).performClick()
        // Waits for an activity to be started, then takes it off the queue.
        env.waitUntil(rule, 10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a FileProvider content URI for the cached file rather than a file
        // path.
        assertEquals("content://com.ixlelor.live.fileprovider/updates/update-21.apk", install.data.toString())
        // The cached file must hold exactly the published bytes.
        assertArrayEquals(apk, File(app.cacheDir, "updates/update-21.apk").readBytes())
    }

    @Test
    fun aWrongDigestShowsTheFailureAndInstallsNothing() {
        // The same bytes are published with an explicit sha256 argument that the test expects not
        // to match them.
        env.server.publishUpdate(21, "0.13.0", "new build".toByteArray(), sha256 = "0".repeat(64))
        restart()
        waitFor(text(R.string.update_download))
        rule.onNodeWithText(text(R.string.update_download)).performClick()
        waitFor(text(R.string.update_failed))
        // No activity was started, so no installer was asked to open anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
