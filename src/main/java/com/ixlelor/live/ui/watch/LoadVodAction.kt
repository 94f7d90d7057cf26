/*
 * Fetches a recording's playback URL in the given scope. On success, it stores the URL in vodUrl
 * and the recording's startedAt in vodTitle. On failure, only vodMessage is set, leaving current
 * playback as it was.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.MutableState

import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveRecording
import com.ixlelor.live.data.live.LiveRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadVodAction(
    private val scope: CoroutineScope,
    private val repository: LiveRepository,
    private val recording: LiveRecording,
    private val vodUrl: MutableState<String?>,
    private val vodTitle: MutableState<String?>,
    private val vodMessage: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = runCatching { repository.playbackUrl(recording.id) }
            result.onSuccess {
                vodUrl.value = it
                // DeleteRecordingAction compares this value to decide whether to stop playback.
                vodTitle.value = recording.startedAt
            }
            result.onFailure { vodMessage.value = R.string.recording_play_failed }
        }
    }
}
