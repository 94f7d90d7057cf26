/*
 * Encoder width, height and bitrate that PublishConfig picks per quality.
 */
package com.ixlelor.live.data.publish

data class VideoProfile(
    val width: Int,
    val height: Int,
    val bitrate: Int,
)
