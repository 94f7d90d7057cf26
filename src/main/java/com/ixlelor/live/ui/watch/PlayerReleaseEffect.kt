/*
 * Effect disposal handle that releases the player on dispose, after which the player must not be
 * used.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseEffect(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
