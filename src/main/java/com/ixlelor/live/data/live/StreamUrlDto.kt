package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

/** Stream URL together with the time it stops being valid. */
@Serializable
data class StreamUrlDto(
    val url: String = "",
    val expiresAt: Long = 0,
)
