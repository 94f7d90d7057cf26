/*
 * Holds an access token, an optional refresh token and two expiry numbers, compares instances
 * field by field, and masks both tokens in text output.
 */
package com.ixlelor.live.data.remote

/** Sunucudan alınan oturum token çifti ve süreleri. */
class SessionTokens(
    val accessToken: String,
    val refreshToken: String?,
    val accessTokenExpiresIn: Long,
    val refreshExpiresAt: Long,
) {
    /**
     * Equality covers all four fields, so equal tokens with different expiry values are unequal.
     */
    override fun equals(other: Any?): Boolean = other is SessionTokens &&
        accessToken == other.accessToken &&
        refreshToken == other.refreshToken &&
        accessTokenExpiresIn == other.accessTokenExpiresIn &&
        refreshExpiresAt == other.refreshExpiresAt

    /**
     * Combines the same four fields with multiplier 31; a null refresh token adds 0, matching
     * equals.
     */
    override fun hashCode(): Int {
        var result = accessToken.hashCode()
        result = 31 * result + (refreshToken?.hashCode() ?: 0)
        result = 31 * result + accessTokenExpiresIn.hashCode()
        result = 31 * result + refreshExpiresAt.hashCode()
        return result
    }

    // Token değerleri metne dökülmez.
    override fun toString(): String = "SessionTokens(accessToken=***, refreshToken=***, accessTokenExpiresIn=$accessTokenExpiresIn)"
}
