@file:JvmName("LivePublishServiceKt")

package com.ixlelor.live.data.publish

/**
 * LivePublishService only checks for PUBLISH_MODE_SCREEN; any other value means camera.
 */
const val PUBLISH_EXTRA_MODE = "belgi.live.publish.mode"

const val PUBLISH_MODE_CAMERA = "camera"

const val PUBLISH_MODE_SCREEN = "screen"
