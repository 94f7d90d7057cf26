// Stand-in for RootEncoder's OpenGlView (the library is served by no registry here): a plain SurfaceView; drawing the
// camera frames is the device's work, so nothing is drawn.
package com.pedro.library.view

import android.content.Context
import android.view.SurfaceView

class OpenGlView(context: Context) : SurfaceView(context) {
    /** Whether the preview is drawn mirrored. */
    var isPreviewHorizontalFlip = false
        private set

    fun setIsPreviewHorizontalFlip(flip: Boolean) {
        isPreviewHorizontalFlip = flip
    }
}
