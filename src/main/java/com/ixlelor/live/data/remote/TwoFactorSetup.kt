package com.ixlelor.live.data.remote

/** A started TOTP enrolment: the shared secret and the otpauth:// link for an authenticator app. */
data class TwoFactorSetup(
    val secret: String,
    val otpauthUri: String,
)
