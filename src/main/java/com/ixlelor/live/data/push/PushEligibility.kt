/*
 * Registration requires Firebase config, a session and enabled notifications, with the last
 * defaulting to true when omitted; the deep-link slug is the trimmed, non-blank "slug" data value.
 */
package com.ixlelor.live.data.push

object PushEligibility {
    fun shouldRegister(
        hasFirebaseConfig: Boolean,
        hasSession: Boolean,
        notificationsEnabled: Boolean = true,
    ): Boolean = hasFirebaseConfig && hasSession && notificationsEnabled

    fun deepLinkSlug(data: Map<String, String>): String? =
        data["slug"]?.trim()?.takeIf { it.isNotBlank() }
}
