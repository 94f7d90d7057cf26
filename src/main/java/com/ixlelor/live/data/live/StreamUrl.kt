/*
 * Pairs a stream URL with an expiry value that defaults to 0L when omitted.
 */
package com.ixlelor.live.data.live

data class StreamUrl(
    val url: String,
    val expiresAt: Long = 0L,
)
