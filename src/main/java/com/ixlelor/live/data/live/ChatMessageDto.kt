package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

/**
 * Every field but role has a default, so a message missing a key still decodes; createdAt is
 * epoch milliseconds.
 */
@Serializable
data class ChatMessageDto(
    val id: String = "",
    val userId: String = "",
    val username: String = "",
    val text: String = "",
    val createdAt: Long = 0L,
    val role: String? = null,
)
