/*
 * Covers RefreshPolicy's timing and expiry rules, and SessionRefresher's handling of the tokens it
 * is given. FakeSession supplies the refresher with lambdas over its own mutable fields. Each test
 * can then read back what the refresher applied or cleared, and how often it called the refresh
 * endpoint.
 */
package com.ixlelor.live.data.remote

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RefreshRulesTest {

    @Test
    fun proactiveRefreshStartsInsideTheMarginAndNeverForAnUnknownExpiry() {
        val expiresAt = 1_000_000L
        // One millisecond beyond a 60,000 ms margin is too early; exactly 60,000 ms before expiry
        // already refreshes, and so does any time past expiry.
        assertFalse(RefreshPolicy.shouldRefreshProactively(expiresAt, expiresAt - 60_001))
        assertTrue(RefreshPolicy.shouldRefreshProactively(expiresAt, expiresAt - 60_000))
        assertTrue(RefreshPolicy.shouldRefreshProactively(expiresAt, expiresAt + 5_000))
        // An expiry of 0 counts as unknown and never triggers a refresh.
        assertFalse(RefreshPolicy.shouldRefreshProactively(0L, expiresAt))
    }

    @Test
    fun onlyA401OrAnExpiryCodeEndsTheSession() {
        assertTrue(RefreshPolicy.sessionExpired(401, null))
        assertTrue(RefreshPolicy.sessionExpired(400, "token_expired"))
        assertFalse(RefreshPolicy.sessionExpired(500, null))
        assertFalse(RefreshPolicy.sessionExpired(400, "bad_request"))
        // Status 0 with no code stays false, as do 500 and a 400 that carries another code.
        assertFalse(RefreshPolicy.sessionExpired(0, null))
    }

    /** A fake session that SessionRefresher reads and writes, counting the refresh calls. */
    private class FakeSession(var access: String?, var refresh: String?, val failure: Exception? = null) {
        var refreshCalls = 0
        /**
         * The lambdas close over access and refresh, so on its next read the refresher sees each
         * change made by applyTokens or clearSession.
         */
        val refresher = SessionRefresher(
            currentAccessToken = { access },
            currentRefreshToken = { refresh },
            applyTokens = { access = it.accessToken; refresh = it.refreshToken },
            clearSession = { access = null; refresh = null },
            performRefresh = {
                refreshCalls++
                failure?.let { throw it }
                SessionTokens("new-access", "new-refresh", 300, 0)
            },
        )
    }

    @Test
    fun aStaleTokenRetriesWithoutRefreshingAndTheCurrentOneIsExchanged() = runTest {
        val session = FakeSession("current", "r1")
        // Another caller already refreshed: the one that saw the old token just retries.
        assertTrue(session.refresher.refresh("old"))
        assertEquals(0, session.refreshCalls)
        assertTrue(session.refresher.refresh("current"))
        assertEquals(1, session.refreshCalls)
        assertEquals("new-access", session.access)
        assertEquals("new-refresh", session.refresh)
    }

    @Test
    fun aMissingSessionOrRefreshTokenAndServerRefusalsEndOrKeepTheSession() = runTest {
        assertFalse(FakeSession(null, "r1").refresher.refresh(null))

        // A refresh token made only of spaces counts as missing: refresh fails and the session is
        // cleared.
        val blank = FakeSession("a", " ")
        assertFalse(blank.refresher.refresh("a"))
        assertNull(blank.access)

        val expired = FakeSession("a", "r1", ApiException("expired", "token_expired", 401))
        assertFalse(expired.refresher.refresh("a"))
        assertNull(expired.access)

        // A server error other than an expiry, and the IOException below, fail the refresh but
        // leave the tokens in place.
        val serverDown = FakeSession("a", "r1", ApiException("down", null, 503))
        assertFalse(serverDown.refresher.refresh("a"))
        assertEquals("a", serverDown.access)

        val offline = FakeSession("a", "r1", java.io.IOException("offline"))
        assertFalse(offline.refresher.refresh("a"))
        assertEquals("a", offline.access)
    }
}
