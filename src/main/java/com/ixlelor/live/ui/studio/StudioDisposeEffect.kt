/*
 * Runs when the studio effect is disposed: clears the shared publisher references, then passes
 * both publishers, the repository, scope, context and own slug to stopBroadcastLocallyAndRemotely.
 */
package com.ixlelor.live.ui.studio

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.ixlelor.live.data.live.LiveRepository
import com.ixlelor.live.data.publish.PublisherHolder
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.rtmp.RtmpDisplay

import kotlinx.coroutines.CoroutineScope

internal class StudioDisposeEffect(
    private val cameraPublisher: RtmpCamera2,
    private val displayPublisher: RtmpDisplay,
    private val repository: LiveRepository,
    private val scope: CoroutineScope,
    private val context: Context,
    private val ownSlug: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing the holder first means code reading PublisherHolder stops seeing this publisher
        // and stop request while teardown runs.
        PublisherHolder.stopRequested = null
        PublisherHolder.publisher = null
        stopBroadcastLocallyAndRemotely(
            cameraPublisher,
            displayPublisher,
            repository,
            scope,
            context,
            ownSlug,
        )
    }
}
