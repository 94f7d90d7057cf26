package com.ixlelor.live.data.publish

import com.pedro.library.rtmp.RtmpCamera2

/**
 * Shared slot for the running capture pipeline and a pending stop request,
 * so they outlive the screen that started them.
 */
object PublisherHolder {
    /** The running capture pipeline; null when none is held. */
    @Volatile var publisher: RtmpCamera2? = null

    /** Pending stop action; null when nothing is pending. */
    @Volatile var stopRequested: (() -> Unit)? = null
}
