/*
 * Effect disposal handle that removes the listener from the player on dispose, leaving the player
 * itself unreleased.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerEffect(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
