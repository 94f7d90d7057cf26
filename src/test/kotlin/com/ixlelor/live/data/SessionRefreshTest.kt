package com.ixlelor.live.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.LiveTestEnv
import com.ixlelor.live.data.live.LiveApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session behind the API calls: 401 refresh, expiry and restart, through the app's own wiring. */
@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest {
    /**
     * Each test gets a freshly started server and a cleared session and preferences, so one test's
     * sign-in never carries over into the next.
     */
    @get:Rule val env = LiveTestEnv()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val app get() = BelgiLiveApp.get(context)

    @Test
    fun anApiCallThatGets401RefreshesAndRetries() = runBlocking {
        env.signIn("ayla", "ayla-pass")
        val before = app.sessionStore.current!!
        // The refresh token stays valid here, so the call below can pass only by refreshing and
        // retrying.
        env.server.expireAccessTokens("ayla")
        assertEquals("ayla", app.liveRepository.myChannel().slug)
        val after = app.sessionStore.current!!
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
    }

    @Test
    fun aRefreshRefusedAsExpiredClearsTheSession() = runBlocking {
        env.signIn("ayla", "ayla-pass")
        env.server.expireAccessTokens("ayla")
        env.server.expireRefreshTokens("ayla")
        // runCatching keeps the failure, so its status and the cleared stores can be checked
        // afterwards.
        val error = runCatching { app.liveRepository.myChannel() }.exceptionOrNull()
        assertEquals(401, (error as LiveApiException).status)
        assertNull(app.sessionStore.current)
        // A new DataStoreSessionStorage reads what was persisted, which shows the clear reached
        // storage and not only memory.
        assertNull(DataStoreSessionStorage(context).session.first())
    }

    @Test
    fun theSessionSurvivesARestart() = runBlocking {
        env.signIn("ayla", "ayla-pass")
        val scope = CoroutineScope(Dispatchers.Default)
        // A separate scope stands in for a new process's scope. It is cancelled right after
        // loading, so no work from it outlives the test.
        val restored = SessionStore(DataStoreSessionStorage(context), scope).awaitSession()
        scope.cancel()
        assertEquals(app.sessionStore.current, restored)
    }
}
