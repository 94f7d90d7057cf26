/*
 * Serializable publish-token fields, each with a default, so a payload missing any key still
 * decodes.
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

@Serializable
data class PublishTokenDto(
    val slug: String = "",
    val publishUrl: String = "",
    val streamKey: String = "",
    val expiresAt: Long = 0,
)
