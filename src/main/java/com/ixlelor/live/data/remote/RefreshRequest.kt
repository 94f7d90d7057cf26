/*
 * Serializable data holder wrapping a single refresh token string for kotlinx serialization.
 */
package com.ixlelor.live.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
