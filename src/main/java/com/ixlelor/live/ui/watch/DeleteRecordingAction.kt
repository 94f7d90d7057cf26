/*
 * When invoked, deletes a recording in the given scope and reports the outcome through vodMessage
 * as a string resource id. On success, it also clears vodUrl and vodTitle if the deleted recording
 * is the one playing. LoadVodAction marks the playing recording by storing its startedAt in
 * vodTitle.
 */
package com.ixlelor.live.ui.watch

import androidx.compose.runtime.MutableState

import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveApiException
import com.ixlelor.live.data.live.LiveRecording
import com.ixlelor.live.data.live.LiveRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteRecordingAction(
    private val scope: CoroutineScope,
    private val repository: LiveRepository,
    private val recording: LiveRecording,
    private val vodMessage: MutableState<Int?>,
    private val vodTitle: MutableState<String?>,
    private val vodUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Errors are caught, so a failed delete only sets a message and the coroutine does not
            // fail.
            runCatching { repository.deleteRecording(recording.id) }
                .onSuccess {
                    vodMessage.value = R.string.recording_deleted
                    // Stop playback if the deleted recording is the one being watched.
                    if (vodTitle.value == recording.startedAt) {
                        vodUrl.value = null
                        vodTitle.value = null
                    }
                }
                .onFailure { err ->
                    vodMessage.value = if (
                        err is LiveApiException &&
                        err.code == "RECORDING_LOCKED"
                    ) {
                        R.string.recording_locked
                    } else {
                        R.string.recording_delete_failed
                    }
                }
        }
    }
}
