package com.ixlelor.live.data.remote

/**
 * When to refresh the session, and which refresh failures end it.
 * Kept free of Android types so it is unit-testable.
 */
object RefreshPolicy {

    /** Refresh on foreground when the access token expires within this margin. */
    const val PROACTIVE_MARGIN_MS = 60_000L

    /** Codes with which the auth service refuses a refresh token that is expired or no longer valid. */
    private val expiredCodes = setOf("token_expired", "token_not_valid", "session_expired")

    /** True when the access token is within [PROACTIVE_MARGIN_MS] of expiring or past it; an unknown expiry (0) never triggers it. */
    fun shouldRefreshProactively(expiresAtMillis: Long, now: Long): Boolean =
        expiresAtMillis > 0 && now >= expiresAtMillis - PROACTIVE_MARGIN_MS

    /** True when a refused refresh means the session is over: a 401, or an expiry code with any status. */
    fun sessionExpired(status: Int, code: String?): Boolean =
        status == 401 || code in expiredCodes
}
