package com.ixlelor.live.data

object AppLockPolicy {
    /**
     * A resume 59_999 ms after going to background stays unlocked, and one at 60_000 ms locks.
     */
    const val TIMEOUT_MS = 60_000L

    /** Hiç arkaplana çıkış kaydı yoksa ya da süre dolduysa kilitlenmeli. */
    fun shouldLockAfterResume(
        enabled: Boolean,
        now: Long,
        lastBackgroundAt: Long,
        timeoutMs: Long = TIMEOUT_MS,
    ): Boolean = enabled && (lastBackgroundAt <= 0L || now - lastBackgroundAt >= timeoutMs)
}
