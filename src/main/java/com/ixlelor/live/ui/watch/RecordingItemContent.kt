/*
 * Renders one recording row of a lazy list by index and wires its play and delete actions to the
 * repository. Both actions receive the same vod URL, title and message states held by the caller.
 * Deletion is offered only while the current channel is owned.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixlelor.live.data.live.LiveChannel
import com.ixlelor.live.data.live.LiveRecording
import com.ixlelor.live.data.live.LiveRepository
import kotlinx.coroutines.CoroutineScope

class RecordingItemContent(
    private val items: List<LiveRecording>,
    private val coroutineScope: CoroutineScope,
    private val repository: LiveRepository,
    private val channelState: State<LiveChannel?>,
    private val vodUrlState: MutableState<String?>,
    private val vodTitleState: MutableState<String?>,
    private val vodMessageState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val recording = items[index]
        val channel = channelState.value
        // A null channel counts as not owned, so canDelete stays false until an owned channel is
        // present.
        val isOwner = channel != null && channel.isOwner
        // Keyed on scope, repository and recording, so the action object survives recompositions
        // until one of them changes; the vod states are not keys.
        val onPlay = remember(coroutineScope, repository, recording) {
            LoadVodAction(
                scope = coroutineScope,
                repository = repository,
                recording = recording,
                vodUrl = vodUrlState,
                vodTitle = vodTitleState,
                vodMessage = vodMessageState,
            )
        }
        val onDelete = remember(coroutineScope, repository, recording) {
            DeleteRecordingAction(
                scope = coroutineScope,
                repository = repository,
                recording = recording,
                vodMessage = vodMessageState,
                vodTitle = vodTitleState,
                vodUrl = vodUrlState,
            )
        }
        RecordingItem(
            recording = recording,
            canDelete = isOwner,
            onPlay = onPlay,
            onDelete = onDelete,
        )
    }
}
