package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

/**
 * Flat event payload; fields an event does not carry keep their defaults.
 */
@Serializable
data class SocketEventDto(
    val type: String = "",
    val slug: String? = null,
    val channel: String? = null,
    val viewers: Int? = null,
    val message: ChatMessageDto? = null,
    val messages: List<ChatMessageDto> = emptyList(),
    val messageId: String? = null,
    val action: String? = null,
    val reason: String? = null,
)
