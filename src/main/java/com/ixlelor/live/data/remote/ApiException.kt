package com.ixlelor.live.data.remote

/**
 * A failed auth-service call: the server's message, its error code (null when the body has none)
 * and the HTTP status (0 when no response was read).
 */
class ApiException(
    message: String,
    val code: String? = null,
    val status: Int = 0,
) : Exception(message)
