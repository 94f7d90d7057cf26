package com.ixlelor.live.data.remote

import kotlinx.serialization.Serializable

/** Serializes to a single field, refreshToken, holding the token to revoke. */
@Serializable
internal data class LogoutRequest(val refreshToken: String)
