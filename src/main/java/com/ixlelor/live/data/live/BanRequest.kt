/*
 * Serializable ban payload for a user and reason; hours defaults to 24.
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

@Serializable
data class BanRequest(
    val userId: String,
    val reason: String,
    val hours: Int = 24,
)
