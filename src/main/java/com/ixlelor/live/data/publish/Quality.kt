package com.ixlelor.live.data.publish

/** Encoded video quality chosen by the broadcaster. */
enum class Quality { AUTO, HD, SD }
