// Stand-in for RootEncoder's RtmpDisplay (the library is served by no registry here): screen capture is the device's,
// so it asks for the capture consent as the library does and otherwise only keeps the publishing state.
package com.pedro.library.rtmp

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import com.pedro.common.ConnectChecker
import com.pedro.library.base.StandInPublisher

class RtmpDisplay(private val context: Context, useOpengl: Boolean, connectChecker: ConnectChecker) :
    StandInPublisher(connectChecker) {
    fun sendIntent(): Intent =
        context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()

    /** The capture itself is the device's, so the granted consent is not used. */
    fun setIntentResult(resultCode: Int, data: Intent) = Unit

    /** Device audio capture; the stand-in has no device audio, so it prepares like the microphone. */
    fun prepareInternalAudio(): Boolean = prepareAudio()
}
