package com.ixlelor.live.data.live

/**
 * Decides when a stream URL should be fetched again.
 * Kept free of Android types so it is unit-testable.
 */
object StreamUrlPolicy {

    /** Serve a freshly-minted URL when the cached one is within this margin of expiring. */
    const val REFRESH_MARGIN_MS = 60_000L

    /** Cadence at which the player re-checks the remaining session window. */
    const val CHECK_INTERVAL_MS = 15_000L

    /** True when a cached stream URL should be re-minted; an unknown expiry (<= 0) never triggers it. */
    fun shouldRefresh(expiresAt: Long, now: Long, marginMs: Long = REFRESH_MARGIN_MS): Boolean =
        expiresAt > 0 && now >= expiresAt - marginMs

    /**
     * True when a playback error should trigger a fresh URL: the expiry is
     * unknown, or the URL is within [REFRESH_MARGIN_MS] of expiring or past it.
     */
    fun shouldRefreshAfterError(expiresAt: Long, now: Long): Boolean =
        expiresAt <= 0 || now >= expiresAt - REFRESH_MARGIN_MS
}
