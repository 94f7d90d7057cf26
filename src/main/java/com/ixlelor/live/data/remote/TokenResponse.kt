/*
 * Serializable token payload; a missing refreshToken decodes as null.
 */
package com.ixlelor.live.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val accessTokenExpiresIn: Long,
    val refreshExpiresAt: Long,
) {
    /**
     * Passes all four fields positionally to SessionTokens, in declaration order.
     */
    fun toTokens(): SessionTokens = SessionTokens(
        accessToken,
        refreshToken,
        accessTokenExpiresIn,
        refreshExpiresAt,
    )
}
