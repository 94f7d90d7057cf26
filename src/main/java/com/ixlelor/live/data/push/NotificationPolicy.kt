/*
 * Hides every push while notifications are off; otherwise only pushes whose slug is in the muted
 * set are hidden.
 */
package com.ixlelor.live.data.push

object NotificationPolicy {
    fun shouldShow(globalEnabled: Boolean, mutedSlugs: Set<String>, slug: String?): Boolean {
        if (!globalEnabled) return false
        return slug.isNullOrBlank() || slug !in mutedSlugs
    }
}
