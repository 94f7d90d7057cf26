/*
 * Serializable payload pairing a challengeId with a code; deviceName defaults to null.
 */
package com.ixlelor.live.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class TwoFactorRequest(
    val challengeId: String,
    val code: String,
    val deviceName: String? = null,
)
