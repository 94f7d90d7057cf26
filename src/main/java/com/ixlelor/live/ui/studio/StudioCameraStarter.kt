/*
 * Prepares the RTMP camera encoder from a video profile, starts a mirrored front-camera preview,
 * optionally switches to an earlier selected camera, then starts streaming to the token's publish
 * URL.
 */
package com.ixlelor.live.ui.studio

import androidx.compose.runtime.MutableState

import com.ixlelor.live.data.live.PublishToken
import com.ixlelor.live.data.publish.VideoProfile
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.view.OpenGlView

import kotlinx.coroutines.CoroutineScope

internal class StudioCameraStarter(
    private val cameraPublisher: RtmpCamera2,
    private val glView: OpenGlView,
    private val previewMirrored: MutableState<Boolean>,
    private val selectedCamera: MutableState<String?>,
    private val scope: CoroutineScope,
) {
    fun start(
        token: PublishToken,
        profile: VideoProfile,
    ) {
        // Video and then audio must both prepare before the preview and stream start; a false
        // result from either throws before anything is shown.
        if (!cameraPublisher.prepareVideo(
                profile.width,
                profile.height,
                profile.bitrate,
            )
        ) {
            throw IllegalStateException("video prepare failed")
        }
        if (!cameraPublisher.prepareAudio()) {
            throw IllegalStateException("audio prepare failed")
        }
        // Mirror the front-camera preview before it starts.
        previewMirrored.value = true
        glView.setIsPreviewHorizontalFlip(true)
        cameraPublisher.startPreview(CameraHelper.Facing.FRONT)
        // Switch to the lens chosen earlier, if any; only the front camera is mirrored.
        selectedCamera.value?.let { cameraId ->
            if (runCatching { cameraPublisher.switchCamera(cameraId) }.isSuccess) {
                // Reached only when the switch succeeds, so a failed switch keeps the mirrored
                // front camera.
                previewMirrored.value = false
                glView.setIsPreviewHorizontalFlip(false)
            }
        }
        // The stream key is appended to the publish URL as a key query parameter.
        cameraPublisher.startStream(token.publishUrl + "?key=" + token.streamKey)
    }
}
