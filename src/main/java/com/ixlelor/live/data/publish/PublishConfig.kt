package com.ixlelor.live.data.publish

/**
 * Pure publishing policy: how big to encode and how much to push.
 * No Android types, so it is testable off-device.
 */
object PublishConfig {

    /**
     * HD is 16:9 and SD is 4:3, so switching quality also changes the aspect ratio.
     */
    private val HD = VideoProfile(width = 1280, height = 720, bitrate = 2_500_000)
    private val SD = VideoProfile(width = 640, height = 480, bitrate = 1_200_000)

    /** Resolve the effective publish profile for the chosen quality. */
    fun videoProfile(quality: Quality, onMobile: Boolean): VideoProfile = when (quality) {
        // Explicit choices ignore the network type; only AUTO consults onMobile.
        Quality.HD -> HD
        Quality.SD -> SD
        // Auto never picks HD on a mobile link.
        Quality.AUTO -> if (onMobile) SD else HD
    }

    /** Any camera ID outside the built-in set counts as external. */
    fun isExternalCamera(cameraId: String, builtInIds: Collection<String>): Boolean =
        cameraId !in builtInIds

    /** The external cameras among [ids], in a stable order. */
    fun externalCameras(ids: Collection<String>, builtInIds: Collection<String>): List<String> =
        ids.filter { isExternalCamera(it, builtInIds) }.sorted()

    /** Device audio capture requires API level 29 (Android 10) or newer. */
    fun supportsDeviceAudio(apiLevel: Int): Boolean = apiLevel >= 29
}
