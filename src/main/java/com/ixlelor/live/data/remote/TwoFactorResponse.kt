package com.ixlelor.live.data.remote

import kotlinx.serialization.Serializable

/** The login answer of an account with a second factor: the challenge and its lifetime in seconds. */
@Serializable
internal data class TwoFactorResponse(
    val challengeId: String,
    val expiresIn: Long,
)
