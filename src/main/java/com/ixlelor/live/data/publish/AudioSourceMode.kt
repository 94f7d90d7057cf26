package com.ixlelor.live.data.publish

/**
 * Where broadcast audio comes from: the microphone, or the device's own
 * playback audio.
 */
enum class AudioSourceMode {
    MICROPHONE,
    /**
     * PublishConfig.supportsDeviceAudio limits device audio to API level 29 and up.
     */
    DEVICE;
}
