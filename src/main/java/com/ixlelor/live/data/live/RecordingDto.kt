/*
 * Serializable recording fields; any missing key takes its default, and a missing status becomes
 * "ready".
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

@Serializable
data class RecordingDto(
    val id: String = "",
    val startedAt: String = "",
    val durationSeconds: Int = 0,
    val status: String = "ready",
)
