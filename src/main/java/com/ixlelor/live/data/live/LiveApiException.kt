package com.ixlelor.live.data.live

/**
 * A failed live API call: the server's message, its error code (such as "RECORDING_LOCKED"; null
 * when the body has none) and the HTTP status (0 when no response was read).
 */
class LiveApiException(
    message: String,
    val code: String? = null,
    val status: Int = 0,
) : Exception(message)
