package com.ixlelor.live.data.live

import kotlinx.serialization.Serializable

/** Slow-mode interval between one viewer's chat messages, in seconds; 0 turns it off. */
@Serializable
data class SlowModeRequest(val seconds: Int)
