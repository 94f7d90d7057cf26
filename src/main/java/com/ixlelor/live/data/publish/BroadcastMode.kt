package com.ixlelor.live.data.publish

/**
 * What the viewer actually sees.
 *
 * CAMERA streams a camera; SCREEN streams the device screen.
 */
enum class BroadcastMode { CAMERA, SCREEN }
