package com.ixlelor.live.ui.studio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.ixlelor.live.data.live.ChatMessage
import com.ixlelor.live.data.live.LiveCategory
import com.ixlelor.live.data.live.LiveNotice
import com.ixlelor.live.data.live.LiveRepository
import com.ixlelor.live.data.publish.AudioSourceMode
import com.ixlelor.live.data.publish.BroadcastMode
import com.ixlelor.live.data.publish.Quality
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.rtmp.RtmpDisplay
import com.pedro.library.view.OpenGlView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun startCamera(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    rtmpCamera: RtmpCamera2,
    openGlView: OpenGlView,
    previewMirrored: MutableState<Boolean>,
    selectedCameraId: MutableState<String>,
    countdown: MutableIntState,
    repository: LiveRepository,
    context: Context,
    quality: MutableState<Quality>,
    title: MutableState<String>,
    category: MutableState<String>,
    ownSlug: MutableState<String>,
    startedAtMillis: MutableState<Long>,
    broadcastMode: MutableState<BroadcastMode>,
) {
    scope.launch {
        // Busy is raised before the broadcast call and the previous error is cleared, so a past
        // failure does not show during a new attempt.
        setBusy(isBusy, true)
        setError(hasError, false)
        launchBroadcast(
            countdown,
            repository,
            context,
            quality,
            title,
            category,
            ownSlug,
            startedAtMillis,
            broadcastMode,
            hasError,
        ) { url, _ ->
            rtmpCamera.startStream(url)
        }
        // Busy is cleared only after launchBroadcast returns, which keeps further start requests
        // out for the whole setup.
        setBusy(isBusy, false)
    }
}

private fun startScreen(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    projectionDenied: MutableState<Boolean>,
    rtmpDisplay: RtmpDisplay,
    audioSourceMode: MutableState<AudioSourceMode>,
    countdown: MutableIntState,
    repository: LiveRepository,
    context: Context,
    quality: MutableState<Quality>,
    title: MutableState<String>,
    category: MutableState<String>,
    ownSlug: MutableState<String>,
    startedAtMillis: MutableState<Long>,
    broadcastMode: MutableState<BroadcastMode>,
) {
    scope.launch {
        setBusy(isBusy, true)
        setError(hasError, false)
        // A denial from an earlier screen-capture attempt is cleared before this one begins.
        setProjectionDenied(projectionDenied, false)
        launchBroadcast(
            countdown,
            repository,
            context,
            quality,
            title,
            category,
            ownSlug,
            startedAtMillis,
            broadcastMode,
            hasError,
        ) { url, _ ->
            rtmpDisplay.startStream(url)
        }
        setBusy(isBusy, false)
    }
}

private fun onPermissionsResult(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    rtmpCamera: RtmpCamera2,
    openGlView: OpenGlView,
    previewMirrored: MutableState<Boolean>,
    selectedCameraId: MutableState<String>,
    countdown: MutableIntState,
    repository: LiveRepository,
    context: Context,
    quality: MutableState<Quality>,
    title: MutableState<String>,
    category: MutableState<String>,
    ownSlug: MutableState<String>,
    startedAtMillis: MutableState<Long>,
    broadcastMode: MutableState<BroadcastMode>,
    result: Map<String, Boolean>,
) {
    // Every requested permission must be granted; a single denial sets the error flag and nothing
    // starts. An empty result map counts as all granted and starts the camera.
    if (result.values.all { it }) {
        startCamera(
            scope,
            isBusy,
            hasError,
            rtmpCamera,
            openGlView,
            previewMirrored,
            selectedCameraId,
            countdown,
            repository,
            context,
            quality,
            title,
            category,
            ownSlug,
            startedAtMillis,
            broadcastMode,
        )
    } else {
        setError(hasError, true)
    }
}

private fun requestStart(
    projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    rtmpDisplay: RtmpDisplay,
    permissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    title: MutableState<String>,
    category: MutableState<String>,
    busy: MutableState<Boolean>,
    live: MutableState<Boolean>,
    broadcastMode: MutableState<BroadcastMode>,
    context: Context,
    scope: CoroutineScope,
    hasError: MutableState<Boolean>,
    rtmpCamera: RtmpCamera2,
    openGlView: OpenGlView,
    previewMirrored: MutableState<Boolean>,
    selectedCameraId: MutableState<String>,
    countdown: MutableIntState,
    repository: LiveRepository,
    quality: MutableState<Quality>,
    ownSlug: MutableState<String>,
    startedAtMillis: MutableState<Long>,
) {
    // Starting is ignored while title or category is blank, or while a start is in progress or
    // already live, so repeated taps cannot launch a second broadcast.
    if (readTitle(title).isBlank() || readCategory(category).isBlank() || isBusy(busy) || isLive(live)) return
    // Screen mode only asks for screen-capture consent here and returns; camera, microphone and
    // notification permissions are not requested on this path.
    if (readBroadcastMode(broadcastMode) == BroadcastMode.SCREEN) {
        projectionLauncher.launch(rtmpDisplay.sendIntent())
        return
    }
    val required = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    // POST_NOTIFICATIONS exists only from API 33, so older devices ask for camera and microphone
    // alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        required.add(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Only permissions not yet granted are requested; when all are already held the camera starts
    // directly without showing a dialog.
    val permissions = required.filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    if (permissions.isEmpty()) {
        startCamera(
            scope,
            busy,
            hasError,
            rtmpCamera,
            openGlView,
            previewMirrored,
            selectedCameraId,
            countdown,
            repository,
            context,
            quality,
            title,
            category,
            ownSlug,
            startedAtMillis,
            broadcastMode,
        )
    } else {
        permissionsLauncher.launch(permissions.toTypedArray())
    }
}

private fun onCameraSelected(cameraId: String, selectedCameraId: MutableState<String>) {
    setSelectedCamera(selectedCameraId, cameraId)
}

private fun onQualitySelected(value: Quality, quality: MutableState<Quality>) {
    setQuality(quality, value)
}

private fun onAudioToggled(rtmpCamera: RtmpCamera2, audioEnabled: MutableState<Boolean>) {
    // The flag is flipped first, and the encoder is then set to match the new value.
    setAudioEnabled(audioEnabled, !isAudioEnabled(audioEnabled))
    if (isAudioEnabled(audioEnabled)) {
        rtmpCamera.enableAudio()
    } else {
        rtmpCamera.disableAudio()
    }
}

private fun onSwitchCamera(rtmpCamera: RtmpCamera2, openGlView: OpenGlView, previewMirrored: MutableState<Boolean>) {
    // The preview mirroring only flips when the camera switch went through.
    val switched = runCatching { rtmpCamera.switchCamera() }.isSuccess
    if (switched) {
        setPreviewMirrored(previewMirrored, !isPreviewMirrored(previewMirrored))
        // The preview flip is set from the stored flag after it changes, so the view and the state
        // stay in step.
        openGlView.setIsPreviewHorizontalFlip(isPreviewMirrored(previewMirrored))
    }
}

private fun onChatSend(repository: LiveRepository, chatInput: MutableState<String>) {
    // Whitespace-only input is not sent; sent text is trimmed and the field is emptied afterwards.
    if (readChatInput(chatInput).isBlank()) return
    repository.sendChat(readChatInput(chatInput).trim())
    setChatInput(chatInput, "")
}

/**
 * Reports false when the connectivity service or the active network's capabilities are
 * unavailable, and true only when the active network has cellular transport.
 */
private fun Context.isMobile(): Boolean {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return false
    val active = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
}

private fun readCategories(state: State<List<LiveCategory>>): List<LiveCategory> = state.value

private fun readViewerCount(state: State<Int>): Int = state.value

private fun readChatMessages(state: State<List<ChatMessage>>): List<ChatMessage> = state.value

private fun readNotice(state: State<LiveNotice>): LiveNotice = state.value

private fun setTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuality(state: MutableState<Quality>, quality: Quality) {
    state.value = quality
}

private fun setBroadcastMode(state: MutableState<BroadcastMode>, mode: BroadcastMode) {
    state.value = mode
}

private fun setAudioSource(state: MutableState<AudioSourceMode>, mode: AudioSourceMode) {
    state.value = mode
}

private fun setSelectedCamera(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCameraIds(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setCameraLabels(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setCountdown(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setStatusMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setViewerSample(state: MutableState<Pair<Long, Int>>, pair: Pair<Long, Int>) {
    state.value = pair
}

private fun setChatInput(state: MutableState<String>, value: String) {
    state.value = value
}
