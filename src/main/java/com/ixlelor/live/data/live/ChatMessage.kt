/*
 * Plain, non-serializable chat message record; role may be null.
 */
package com.ixlelor.live.data.live

data class ChatMessage(
    val id: String,
    val userId: String,
    val username: String,
    val text: String,
    val createdAt: Long,
    val role: String?,
)
