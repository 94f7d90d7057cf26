/*
 * Serializable record of a playback URL and its expiry; absent fields decode to their defaults.
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaybackUrlDto(
    val url: String = "",
    val expiresAt: Long = 0L,
)
