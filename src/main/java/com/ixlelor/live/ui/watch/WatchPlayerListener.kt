/*
 * Supplies a Media3 Player.Listener that drives shared Compose state for the watch screen. For a
 * live stream (vodUrl null), a playback error triggers one stream URL refresh if StreamUrlPolicy
 * says the expiry calls for it. Otherwise, or on a later error, playbackFailed is set. Reaching
 * STATE_READY clears the failure and re-arms the retry, and volume changes are saved to
 * preferences.
 */
package com.ixlelor.live.ui.watch

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import com.ixlelor.live.data.AppPreferences
import com.ixlelor.live.data.live.LiveRepository
import com.ixlelor.live.data.live.StreamUrlPolicy

class WatchPlayerListener(
    private val repository: LiveRepository,
    private val autoUrlRetried: MutableState<Boolean>,
    private val vodUrl: MutableState<String?>,
    private val playbackFailed: MutableState<Boolean>,
    private val context: Context
) {
    val listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            // On a live stream, refresh an expiring URL once before reporting failure.
            if (!autoUrlRetried.value && vodUrl.value == null &&
                StreamUrlPolicy.shouldRefreshAfterError(repository.streamExpiresAt, System.currentTimeMillis())
            ) {
                // Set before refreshing so that a repeat error before the player is ready reports
                // failure instead of refreshing again.
                autoUrlRetried.value = true
                repository.refreshStreamUrl()
                return
            }
            playbackFailed.value = true
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY) {
                playbackFailed.value = false
                autoUrlRetried.value = false
            }
        }

        override fun onVolumeChanged(volume: Float) {
            AppPreferences.setLastVolume(context, volume)
        }
    }
}
