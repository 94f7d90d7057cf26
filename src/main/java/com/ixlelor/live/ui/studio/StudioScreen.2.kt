package com.ixlelor.live.ui.studio

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlelor.live.data.live.LiveClock
import com.ixlelor.live.data.live.LiveRepository
import com.ixlelor.live.data.live.PublishToken
import com.ixlelor.live.data.publish.AudioSourceMode
import com.ixlelor.live.data.publish.BroadcastMode
import com.ixlelor.live.data.publish.LivePublishService
import com.ixlelor.live.data.publish.PublishConfig
import com.ixlelor.live.data.publish.Quality
import com.ixlelor.live.data.publish.VideoProfile
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.rtmp.RtmpDisplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun readTitle(state: MutableState<String>): String = state.value

private fun readDescription(state: MutableState<String>): String = state.value

private fun readQuality(state: MutableState<Quality>): Quality = state.value

private fun readBroadcastMode(state: MutableState<BroadcastMode>): BroadcastMode = state.value

internal fun readAudioSourceMode(state: MutableState<AudioSourceMode>): AudioSourceMode = state.value

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readChannelName(state: MutableState<String>): String = state.value

private fun readEndpoints(state: MutableState<List<String>>): List<String> = state.value

private fun readWarnings(state: MutableState<List<String>>): List<String> = state.value

private fun readCountdownValue(state: MutableIntState): Int = state.intValue

private fun readMuted(state: MutableState<Boolean>): Boolean = state.value

private fun writeMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAutoStart(state: MutableState<Boolean>): Boolean = state.value

internal fun writeAutoStart(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRecording(state: MutableState<Boolean>): Boolean = state.value

private fun writeRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlashOn(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlashOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMirrored(state: MutableState<Boolean>): Boolean = state.value

private fun writeMirrored(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStopping(state: MutableState<Boolean>): Boolean = state.value

private fun writeStopping(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSlug(state: MutableState<String?>): String? = state.value

private fun readElapsedMillis(state: MutableState<Long>): Long = state.value

private fun writeStartedAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readLastSession(state: MutableState<Pair<Long, Int>?>): Pair<Long, Int>? = state.value

private fun readError(state: MutableState<String?>): String? = state.value

/**
 * Each stop runs in its own runCatching, so a camera failure still lets the display stream and the
 * service be stopped.
 */
private fun stopAll(context: Context, camera: RtmpCamera2, display: RtmpDisplay) {
    runCatching {
        if (camera.isStreaming) camera.stopStream()
        camera.stopPreview()
    }
    runCatching { if (display.isStreaming) display.stopStream() }
    // Stopped outside runCatching so the foreground service ends even if both stream stops threw.
    context.stopService(Intent(context, LivePublishService::class.java))
}

internal fun stopBroadcastLocallyAndRemotely(
    camera: RtmpCamera2,
    display: RtmpDisplay,
    repository: LiveRepository,
    scope: CoroutineScope,
    context: Context,
    slugState: MutableState<String?>,
) {
    // Sampled before stopAll, which ends both streams and would leave this always false.
    val wasPublishing = camera.isStreaming || display.isStreaming
    stopAll(context, camera, display)
    repository.closeChannel()
    writeSlug(slugState, null)
    // The remote stop is only requested when something was actually streaming, so an idle stop
    // makes no network call.
    if (wasPublishing) {
        scope.launch {
            // Best-effort: a failed remote stop is ignored.
            runCatching { repository.stopBroadcast() }
        }
    }
}

private fun stopForUser(
    startedAt: MutableState<Long>,
    autoStartSec: State<Int>,
    lastSession: MutableState<Pair<Long, Int>?>,
    camera: RtmpCamera2,
    display: RtmpDisplay,
    repository: LiveRepository,
    scope: CoroutineScope,
    context: Context,
    slugState: MutableState<String?>,
) {
    // A positive start time marks a running session; its length and the auto-start countdown
    // setting are kept as the last session.
    if (readElapsedMillis(startedAt) > 0) {
        writeLastSession(
            lastSession,
            LiveClock.elapsedMillis(readElapsedMillis(startedAt), System.currentTimeMillis()) to
                readCountdown(autoStartSec),
        )
    }
    // Cleared before the teardown so a repeated stop records no second session.
    writeStartedAt(startedAt, 0L)
    stopBroadcastLocallyAndRemotely(camera, display, repository, scope, context, slugState)
}

private suspend fun launchBroadcast(
    countdownValue: MutableIntState,
    repository: LiveRepository,
    context: Context,
    qualityState: MutableState<Quality>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    slugState: MutableState<String?>,
    startedAtState: MutableState<Long>,
    broadcastModeState: MutableState<BroadcastMode>,
    recordingState: MutableState<Boolean>,
    start: suspend (PublishToken, VideoProfile) -> Unit,
): Boolean {
    // Shows 3, 2, 1, each for one second, then 0, so publishing begins about three seconds after
    // the call.
    for (second in 3 downTo 1) {
        writeCountdownValue(countdownValue, second)
        delay(1_000)
    }
    writeCountdownValue(countdownValue, 0)
    // Any exception from the token fetch through the service start returns false; the steps
    // already done are not undone.
    return runCatching {
        val token = repository.publishToken()
        val profile = PublishConfig.videoProfile(readQuality(qualityState), isMobile(context))
        // The stream starts before the remote broadcast is announced; if start throws,
        // startBroadcast is never called and the start time is not set.
        start(token, profile)
        repository.startBroadcast(readTitle(titleState), readDescription(descriptionState))
        // A blank slug becomes null, so no channel is opened for it.
        writeSlug(slugState, token.slug.takeIf { it.isNotBlank() })
        writeStartedAt(startedAtState, System.currentTimeMillis())
        readSlug(slugState)?.let(repository::openChannel)
        val intent = Intent(context, LivePublishService::class.java).apply {
            // Any mode other than SCREEN is sent as "camera".
            putExtra(
                "belgi.live.publish.mode",
                if (readBroadcastMode(broadcastModeState) == BroadcastMode.SCREEN) {
                    "screen"
                } else {
                    "camera"
                },
            )
        }
        context.startForegroundService(intent)
        true
    }.getOrElse { writeRecording(recordingState, true); false }
}
