package com.ixlelor.live

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.ixlelor.live.data.AppLock
import com.ixlelor.live.data.Session
import com.ixlelor.live.data.live.LiveApi
import com.ixlelor.live.data.live.LiveSocket
import com.ixlelor.live.data.remote.LoginResult
import com.ixlelor.live.stub.StandInServer
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * The shared test environment: a rule (order 0, before the activity rule) that starts the
 * stand-in server on the port the app was built with (System property `belgi.server.url`),
 * creates androidx.startup's provider so ProcessLifecycleOwner follows this test's app, and
 * clears the session and preferences a previous test left in the process-wide stores. The server
 * stops after the test.
 */
class LiveTestEnv : ExternalResource() {
    lateinit var server: StandInServer
        private set

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        val url = System.getProperty("belgi.server.url") ?: error("belgi.server.url is not set")
        server = StandInServer.start(URI(url).port)
        // AppInitializer is a process-wide singleton that remembers the first test's initializers;
        // dropping it lets ProcessLifecycleOwner attach to this test's application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixlelor.live.androidx-startup")
        runBlocking { BelgiLiveApp.get(context).sessionStore.clear() }
        context.getSharedPreferences("belgi_live_preferences", Context.MODE_PRIVATE).edit().clear().commit()
        AppLock.init(context)
    }

    override fun after() = server.shutdown()

    /**
     * Waits up to [timeoutMillis] for [condition], running the rule's clock and the main looper
     * between looks as the rule's own waits do, but letting the app's work on other threads end
     * before each look: the compose rules resume the screens' coroutines on the thread that resumes
     * them (OkHttp's, a socket's), and Compose can miss a screen-state write made there while the
     * test composes.
     */
    fun waitUntil(rule: ComposeTestRule, timeoutMillis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            settle()
            if (rule.mainClock.autoAdvance) rule.mainClock.advanceTimeByFrame()
            settle()
            rule.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Condition still not met after $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    /** Waits, a second at most, until no other thread runs the app's own code. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().any { (thread, stack) ->
                thread !== Thread.currentThread() &&
                    stack.any { it.className.startsWith("com.ixlelor.live.") && !it.className.startsWith("com.ixlelor.live.stub.") }
            }
        ) {
            Thread.sleep(1)
        }
    }

    /**
     * Signs in as the app's login screen does, through its own auth client and session store; for
     * an account with a second factor it answers the challenge with the current TOTP code.
     */
    fun signIn(username: String, password: String) = runBlocking {
        val app = BelgiLiveApp.get(context)
        val tokens = when (val result = app.authClient.login(username, password)) {
            is LoginResult.Authenticated -> result.tokens
            is LoginResult.TwoFactorRequired -> app.authClient.verifyTwoFactor(
                result.challengeId,
                StandInServer.totp(server.account(username).twoFactorSecret!!),
            )
        }
        app.sessionStore.save(
            Session(
                serverUrl = server.url,
                username = username,
                accessToken = tokens.accessToken,
                refreshToken = tokens.refreshToken.orEmpty(),
                expiresAtMillis = System.currentTimeMillis() + tokens.accessTokenExpiresIn * 1000L,
            ),
        )
    }

    /**
     * Watches [slug] as [username] (an account without a second factor) does on another phone, with
     * the app's own API and socket: it asks for the stream URL and opens a socket. Closing the
     * socket leaves the channel.
     */
    fun watch(username: String, slug: String): LiveSocket = runBlocking {
        val login = BelgiLiveApp.get(context).authClient.login(username, "$username-pass") as LoginResult.Authenticated
        LiveApi(server.url, { login.tokens.accessToken }).getStreamInfo(slug)
        LiveSocket(server.url, { login.tokens.accessToken }).apply { connect() }
    }
}
