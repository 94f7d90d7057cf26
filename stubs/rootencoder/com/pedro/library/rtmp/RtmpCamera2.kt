// Stand-in for RootEncoder's RtmpCamera2 (the library is served by no registry here): the camera is a device, so it
// lists the cameras the CameraManager reports and keeps the preview and audio state without opening a camera.
package com.pedro.library.rtmp

import android.hardware.camera2.CameraManager
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.base.StandInPublisher
import com.pedro.library.view.OpenGlView

class RtmpCamera2(openGlView: OpenGlView, connectChecker: ConnectChecker) : StandInPublisher(connectChecker) {
    private val cameraManager = openGlView.context.getSystemService(CameraManager::class.java)!!

    val camerasAvailable: Array<String> get() = cameraManager.cameraIdList

    var isOnPreview = false
        private set
    var isAudioMuted = false
        private set

    /** Opening the lens is the device's work; only the preview state is kept. */
    fun startPreview(facing: CameraHelper.Facing = CameraHelper.Facing.BACK) {
        isOnPreview = true
    }

    fun stopPreview() {
        isOnPreview = false
    }

    fun switchCamera() = Unit

    /** Throws for an id the CameraManager does not list, as opening it would. */
    fun switchCamera(cameraId: String) {
        require(cameraId in camerasAvailable) { "no camera $cameraId" }
    }

    fun enableAudio() {
        isAudioMuted = false
    }

    fun disableAudio() {
        isAudioMuted = true
    }
}
