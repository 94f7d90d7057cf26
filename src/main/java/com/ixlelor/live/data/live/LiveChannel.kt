package com.ixlelor.live.data.live

/**
 * A channel as the screens show it; media ids are already resolved to URLs and startedAt stays
 * the server's ISO-8601 text (see [LiveClock.parseStartedAt]).
 */
data class LiveChannel(
    val slug: String,
    val title: String,
    val username: String,
    val category: String?,
    val description: String?,
    val avatarUrl: String?,
    val thumbnailUrl: String?,
    val isLive: Boolean,
    val isOwner: Boolean,
    val slowMode: Int,
    val viewers: Int,
    val startedAt: String?,
    val isFollowing: Boolean,
    val followers: Int,
)
