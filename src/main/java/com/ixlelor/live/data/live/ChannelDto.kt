/*
 * Describes one channel as a kotlinx.serialization data class; every property has a default, so
 * input lacking a field decodes to an empty string, false, zero or null instead of failing.
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

/**
 * The plugin-generated serializer matches input keys to these property names.
 */
@Serializable
data class ChannelDto(
    val slug: String = "",
    val title: String = "",
    val username: String = "",
    val category: String? = null,
    val description: String? = null,
    val avatarMediaId: String? = null,
    val thumbnail: String? = null,
    val isLive: Boolean = false,
    val isOwner: Boolean = false,
    val slowMode: Int = 0,
    val viewers: Int = 0,
    val startedAt: String? = null,
    val isFollowing: Boolean = false,
    val followers: Int = 0,
    val oldSlug: String? = null,
    val deleted: Boolean = false,
)
