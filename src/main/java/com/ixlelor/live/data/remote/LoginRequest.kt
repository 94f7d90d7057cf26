package com.ixlelor.live.data.remote

import kotlinx.serialization.Serializable

/**
 * The device fields are left out of the JSON when null.
 */
@Serializable
internal data class LoginRequest(
    val username: String,
    val password: String,
    val deviceName: String? = null,
    val deviceId: String? = null,
)
