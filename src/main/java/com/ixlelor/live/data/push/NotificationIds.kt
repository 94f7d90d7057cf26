/*
 * Derives notification ids from channel slugs, so a later push for the same slug replaces the
 * earlier one.
 */
package com.ixlelor.live.data.push

object NotificationIds {
    /** Stable id for generic (non-slug) pushes. */
    const val GENERIC: Int = 73

    fun forChannel(slug: String?): Int {
        val normalized = slug?.trim().orEmpty()
        if (normalized.isEmpty()) return GENERIC
        // Clearing the sign bit keeps the id non-negative, e.g. a hashCode of -5 becomes
        // 2147483643.
        val safe = normalized.hashCode() and Int.MAX_VALUE
        return if (safe == 0 || safe == GENERIC) GENERIC + 1 else safe
    }
}
