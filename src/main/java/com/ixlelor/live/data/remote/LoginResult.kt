package com.ixlelor.live.data.remote

/** Outcome of [BelgiAuthClient.login]. */
sealed interface LoginResult {
    data class Authenticated(val tokens: SessionTokens) : LoginResult

    /** The code for [challengeId] goes to [BelgiAuthClient.verifyTwoFactor] within [expiresIn] seconds. */
    data class TwoFactorRequired(val challengeId: String, val expiresIn: Long) : LoginResult
}
