// Stand-in for RootEncoder's CameraHelper (the library is served by no registry here): only the lens facing.
package com.pedro.encoder.input.video

object CameraHelper {
    enum class Facing { BACK, FRONT }
}
