/*
 * Prepares the RTMP display encoder from a video profile, chooses device or regular audio capture,
 * and starts streaming the screen to the token's publish URL with its key.
 */
package com.ixlelor.live.ui.studio

import android.os.Build

import androidx.compose.runtime.MutableState

import com.ixlelor.live.data.live.PublishToken
import com.ixlelor.live.data.publish.AudioSourceMode
import com.ixlelor.live.data.publish.PublishConfig
import com.ixlelor.live.data.publish.VideoProfile
import com.pedro.library.rtmp.RtmpDisplay

internal class StudioScreenStarter(
    private val displayPublisher: RtmpDisplay,
    private val audioSource: MutableState<AudioSourceMode>,
) {
    fun start(
        token: PublishToken,
        profile: VideoProfile,
    ) {
        if (!displayPublisher.prepareVideo(
                profile.width,
                profile.height,
                profile.bitrate,
            )
        ) {
            throw IllegalStateException("video prepare failed")
        }
        // Device audio is used only when selected, the OS is Android 10 (API 29) or newer, and
        // PublishConfig also reports support for this SDK level; any other case falls back to
        // regular audio.
        val systemAudioOk =
            audioSource.value == AudioSourceMode.DEVICE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                PublishConfig.supportsDeviceAudio(Build.VERSION.SDK_INT)
        val audioReady =
            if (systemAudioOk) {
                displayPublisher.prepareInternalAudio()
            } else {
                displayPublisher.prepareAudio()
            }
        // A false result from either audio path throws before streaming starts.
        if (!audioReady) throw IllegalStateException("audio prepare failed")
        displayPublisher.startStream(token.publishUrl + "?key=" + token.streamKey)
    }
}
