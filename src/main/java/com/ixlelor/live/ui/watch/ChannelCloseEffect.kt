/*
 * Compose effect disposal handle that closes the repository's channel when the effect leaves
 * composition or restarts.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import com.ixlelor.live.data.live.LiveRepository

class ChannelCloseEffect(
    private val repository: LiveRepository,
) : DisposableEffectResult {
    override fun dispose() {
        repository.closeChannel()
    }
}
