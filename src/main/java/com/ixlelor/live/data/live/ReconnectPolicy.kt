package com.ixlelor.live.data.live

/**
 * Exponential-backoff schedule for reconnect attempts.
 */
object ReconnectPolicy {
    /** Total reconnect attempts allowed. */
    const val MAX_ATTEMPTS = 3

    /**
     * Shifted left by the clamped index, so the longest delay is 1 000 shl 2 = 4 000 ms, and
     * negatives give 1 000 ms.
     */
    private const val BASE_DELAY_MS = 1_000L

    /** 0-based: attempt 0 → 1 s, 1 → 2 s, 2 → 4 s. Clamped so a bogus index can't overflow. */
    fun delayMs(attemptsMade: Int): Long = BASE_DELAY_MS shl attemptsMade.coerceIn(0, MAX_ATTEMPTS - 1)

    /** Whether another attempt is allowed, given how many have already been made. */
    fun shouldRetry(attemptsMade: Int): Boolean = attemptsMade < MAX_ATTEMPTS
}
