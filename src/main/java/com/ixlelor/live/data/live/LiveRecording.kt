/*
 * Value for one channel recording, listed and deleted by id in LiveRepository.
 */
package com.ixlelor.live.data.live

data class LiveRecording(
    val id: String,
    val startedAt: String,
    val durationSeconds: Int,
    val status: String,
)
