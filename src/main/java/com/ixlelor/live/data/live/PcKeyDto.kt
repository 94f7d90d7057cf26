/*
 * Serializable record of a masked key and its timestamps; any absent field decodes to its default.
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

@Serializable
internal data class PcKeyDto(
    val maskedKey: String = "",
    val createdAt: Long = 0L,
    val lastUsedAt: Long? = null,
    val revokedAt: Long? = null,
)
