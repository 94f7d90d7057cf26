/*
 * Runs the live-broadcast studio, a Compose screen that collects a title, a category, a quality,
 * camera or screen mode and an audio source, then streams over RTMP. The screen state lives in
 * MutableState holders made in StudioScreen and passed by reference to top-level helpers, which
 * write back the busy, error, countdown, slug and start-time values the UI reads. Starting goes
 * through the age check, then requestStart, then the permission or screen-capture result, then
 * startCamera or startScreen, and finally launchBroadcast. The shared ConnectChecker settles the
 * busy and streaming flags once the connection succeeds or fails. Stopping goes through
 * stopForUser or stopBroadcastLocallyAndRemotely, which stop the encoders and the foreground
 * service before ending the broadcast on the server.
 */
package com.ixlelor.live.ui.studio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import com.ixlelor.live.data.AgeGate
import com.ixlelor.live.data.live.LiveClock
import com.ixlelor.live.data.live.LiveNotice
import com.ixlelor.live.data.live.LiveRepository
import com.ixlelor.live.data.live.PublishToken
import com.ixlelor.live.data.publish.AudioSourceMode
import com.ixlelor.live.data.publish.BroadcastMode
import com.ixlelor.live.data.publish.LivePublishService
import com.ixlelor.live.data.publish.PUBLISH_EXTRA_MODE
import com.ixlelor.live.data.publish.PUBLISH_MODE_CAMERA
import com.ixlelor.live.data.publish.PUBLISH_MODE_SCREEN
import com.ixlelor.live.data.publish.PublishConfig
import com.ixlelor.live.data.publish.PublisherHolder
import com.ixlelor.live.data.publish.Quality
import com.ixlelor.live.data.publish.VideoProfile
import com.ixlelor.live.ui.watch.setAgeConsent
import com.pedro.common.ConnectChecker
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.rtmp.RtmpDisplay
import com.pedro.library.view.OpenGlView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Composes the studio; onPcKey runs from the PC button, which is disabled while streaming. The
 * OpenGlView, the RTMP camera and display publishers and their shared ConnectChecker are
 * remembered, so recomposition reuses one instance of each for the life of this composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioScreen(onPcKey: () -> Unit) {
    val context = LocalContext.current
    val app = BelgiLiveApp.get(context)
    val repository = app.liveRepository
    val categories by repository.categories.collectAsStateWithLifecycle()
    // The State object is kept next to its delegate so stopForUser can read the live viewer count
    // at the moment the user stops.
    val viewersState = repository.viewers.collectAsStateWithLifecycle()
    val viewers by viewersState
    val chat by repository.chat.collectAsStateWithLifecycle()
    val notice by repository.notice.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Form fields use rememberSaveable and survive recreation. Each State object is kept beside
    // its delegate so helpers outside composition can read and write the same value.
    val titleState = rememberSaveable { mutableStateOf("") }
    var title by titleState
    val categorySlugState = rememberSaveable { mutableStateOf("") }
    var categorySlug by categorySlugState
    val qualityState = rememberSaveable { mutableStateOf(Quality.AUTO) }
    var quality by qualityState
    val broadcastModeState = rememberSaveable { mutableStateOf(BroadcastMode.CAMERA) }
    var broadcastMode by broadcastModeState
    val audioSourceModeState = rememberSaveable { mutableStateOf(AudioSourceMode.MICROPHONE) }
    var audioSourceMode by audioSourceModeState
    // Set from the Camera button to whether the preview is running after the attempt.
    var previewAttached by rememberSaveable { mutableStateOf(true) }
    val selectedExternalDeviceIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedExternalDeviceId by selectedExternalDeviceIdState
    // Filled once by the LaunchedEffect below; plain remember, so both lists are queried again
    // after recreation.
    var availableExternalCameras by remember { mutableStateOf(emptyList<String>()) }
    var availableInputDevices by remember { mutableStateOf(emptyList<String>()) }
    // Zero hides the countdown; launchBroadcast sets it to 3, 2 and 1 before the setup, then back
    // to 0.
    val countdownState = remember { mutableIntStateOf(0) }
    val countdown by countdownState
    // Connection flags use plain remember, so a recreated screen starts as not streaming, not
    // starting and without an error.
    val streamingState = remember { mutableStateOf(false) }
    var streaming by streamingState
    // Starts true. It is passed to the start helpers as previewMirrored and is also set by the
    // Preview button with whether the preview runs.
    val previewRunningState = remember { mutableStateOf(true) }
    var previewRunning by previewRunningState
    // Raised when setup begins and lowered by the ConnectChecker outcome or a failed setup; while
    // it is set, the start/stop button is disabled.
    val startingState = remember { mutableStateOf(false) }
    var starting by startingState
    val connectionErrorState = remember { mutableStateOf(false) }
    var connectionError by connectionErrorState
    // Set when the screen-capture request is cancelled or returns no data; cleared when the next
    // screen start begins.
    val projectionPermissionDeniedState = remember { mutableStateOf(false) }
    var projectionPermissionDenied by projectionPermissionDeniedState
    var dropdownExpanded by remember { mutableStateOf(false) }
    var confirmStopDialog by remember { mutableStateOf(false) }
    var ageConsentDialog by remember { mutableStateOf(false) }
    var ageRefused by remember { mutableStateOf(false) }
    // Slug of this user's own broadcast, or null. The chat section shows only while streaming with
    // a slug, and every stop clears it.
    val sessionState = remember { mutableStateOf<String?>(null) }
    val session by sessionState
    // Zero means no running session; launchBroadcast stores the wall-clock start once the server
    // accepts the broadcast.
    val startedAtMillisState = remember { mutableStateOf(0L) }
    // Duration in milliseconds and viewer count of the last session stopped by the user; a
    // non-null value shows the summary dialog.
    val summaryState = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    var summary by summaryState
    var chatInput by remember { mutableStateOf("") }

    // The camera publisher renders into this view, and the AndroidView below shows this same
    // instance.
    val openGlView = remember { OpenGlView(context) }
    // One checker serves both publishers, so camera and screen broadcasts drive the same
    // streaming, starting and error flags.
    val connectChecker = remember {
        object : ConnectChecker {
            // Still connecting: starting stays set until an outcome below.
            override fun onConnectionStarted(url: String) = Unit

            /**
             * The only place streaming becomes true; it also ends the busy phase and clears any
             * earlier error.
             */
            override fun onConnectionSuccess() {
                streaming = true
                starting = false
                connectionError = false
            }

            /**
             * A failed connection ends the busy phase and shows the error text under the controls.
             */
            override fun onConnectionFailed(reason: String) {
                streaming = false
                starting = false
                connectionError = true
            }

            /**
             * A disconnect ends streaming without raising the error flag.
             */
            override fun onDisconnect() {
                streaming = false
                starting = false
            }

            /**
             * An auth error leaves streaming as it was and only raises the error and ends the busy
             * phase.
             */
            override fun onAuthError() {
                connectionError = true
                starting = false
            }

            override fun onAuthSuccess() = Unit
        }
    }
    // The camera publisher is bound to the remembered view and checker, so it is created once per
    // composition.
    val rtmpCamera = remember { RtmpCamera2(openGlView, connectChecker) }
    val rtmpDisplay = remember { RtmpDisplay(context, false, connectChecker) }

    DisposableEffect(Unit) {
        // The holder always exposes the camera publisher, even in screen mode. The stop callback
        // runs the local and remote stop without recording a summary.
        PublisherHolder.publisher = rtmpCamera
        PublisherHolder.stopRequested = {
            stopBroadcastLocallyAndRemotely(
                rtmpCamera,
                rtmpDisplay,
                repository,
                scope,
                context,
                sessionState,
            )
        }
        // Leaving the screen clears the holder, then ends the broadcast on both the device and the
        // server, so a stream never outlives the screen that owns the encoder. The remote stop runs
        // on the app's scope, since this screen's scope is cancelled as it leaves.
        StudioDisposeEffect(rtmpCamera, rtmpDisplay, repository, app.appScope, context, sessionState)
    }

    // Runs once when the screen enters composition. Each list is built inside runCatching, so any
    // failure leaves that list empty.
    LaunchedEffect(Unit) {
        availableExternalCameras = runCatching {
            // All camera ids the publisher reports go to PublishConfig.externalCameras together
            // with the built-in subset.
            val cameraIds = rtmpCamera.camerasAvailable.toList()
            val cameraManager = context.getSystemService(CameraManager::class.java)
            // Cameras facing front or back are built in; the rest count as external.
            val builtInIds = cameraIds.filterTo(LinkedHashSet()) { id ->
                runCatching {
                    val facing = cameraManager?.getCameraCharacteristics(id)?.get(CameraCharacteristics.LENS_FACING)
                    facing == CameraCharacteristics.LENS_FACING_FRONT || facing == CameraCharacteristics.LENS_FACING_BACK
                }.getOrDefault(false)
            }
            PublishConfig.externalCameras(cameraIds, builtInIds)
        }.getOrDefault(emptyList())
        availableInputDevices = runCatching {
            // Input device product names are trimmed, blank names are dropped and duplicates are
            // merged, so "Mic ", "Mic" and "" become the single entry "Mic".
            context.getSystemService(AudioManager::class.java)
                ?.getDevices(AudioManager.GET_DEVICES_INPUTS)
                ?.mapNotNull { device -> device.productName?.toString()?.trim()?.takeIf { it.isNotBlank() } }
                ?.distinct()
                ?: emptyList()
        }.getOrDefault(emptyList())
    }

    // The result map goes to onPermissionsResult, which starts the camera broadcast only when
    // every requested permission was granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        onPermissionsResult(
            scope = scope,
            isBusy = startingState,
            hasError = connectionErrorState,
            rtmpCamera = rtmpCamera,
            openGlView = openGlView,
            previewMirrored = previewRunningState,
            selectedCameraId = selectedExternalDeviceIdState,
            countdown = countdownState,
            repository = repository,
            context = context,
            quality = qualityState,
            title = titleState,
            category = categorySlugState,
            ownSlug = sessionState,
            startedAtMillis = startedAtMillisState,
            broadcastMode = broadcastModeState,
            result = grants,
        )
    }
    // Handles the system screen-capture consent that requestStart launches in screen mode.
    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The capture grant is handed to the display publisher before startScreen begins the
            // countdown that later uses it.
            rtmpDisplay.setIntentResult(result.resultCode, result.data!!)
            startScreen(
                scope = scope,
                isBusy = startingState,
                hasError = connectionErrorState,
                projectionDenied = projectionPermissionDeniedState,
                rtmpDisplay = rtmpDisplay,
                audioSourceMode = audioSourceModeState,
                countdown = countdownState,
                repository = repository,
                context = context,
                quality = qualityState,
                title = titleState,
                category = categorySlugState,
                ownSlug = sessionState,
                startedAtMillis = startedAtMillisState,
                broadcastMode = broadcastModeState,
            )
        } else {
            projectionPermissionDenied = true
        }
    }
    // The helpers receive State objects rather than values, so each call reads the title, category
    // and mode current at that moment.
    val startBroadcast = {
        requestStart(
            projectionLauncher = projectionLauncher,
            rtmpDisplay = rtmpDisplay,
            permissionsLauncher = permissionLauncher,
            title = titleState,
            category = categorySlugState,
            busy = startingState,
            live = streamingState,
            broadcastMode = broadcastModeState,
            context = context,
            scope = scope,
            hasError = connectionErrorState,
            rtmpCamera = rtmpCamera,
            openGlView = openGlView,
            previewMirrored = previewRunningState,
            selectedCameraId = selectedExternalDeviceIdState,
            countdown = countdownState,
            repository = repository,
            quality = qualityState,
            ownSlug = sessionState,
            startedAtMillis = startedAtMillisState,
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The factory returns the remembered view, so the preview surface is the same one the
        // camera publisher draws into.
        AndroidView(factory = { openGlView }, modifier = Modifier.fillMaxWidth().height(240.dp))
        Text(stringResource(R.string.e2ee_notice), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.studio_warning_record), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.studio_warning_copyright), style = MaterialTheme.typography.bodySmall)

        // The banner shows only while the repository holds a notice; a moderation notice shows its
        // own reason text.
        notice?.let { currentNotice ->
            Text(
                text = when (currentNotice) {
                    LiveNotice.StreamEnded -> stringResource(R.string.stream_ended)
                    LiveNotice.StreamReplaced -> stringResource(R.string.stream_replaced)
                    LiveNotice.KeyReset -> stringResource(R.string.key_reset)
                    LiveNotice.ConnectionLost -> stringResource(R.string.connection_lost)
                    is LiveNotice.Moderation -> currentNotice.reason
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(12.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The viewer count is shown only while the connection is up.
        if (streaming) {
            Text(stringResource(R.string.viewers_count, viewers), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }

        Text(stringResource(R.string.studio_mode), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The mode buttons are disabled while streaming, so the mode cannot change during a
            // broadcast.
            Button(
                onClick = { broadcastMode = BroadcastMode.CAMERA },
                enabled = !streaming,
                modifier = Modifier.weight(1f),
            ) { Text("Camera") }
            Button(
                onClick = { broadcastMode = BroadcastMode.SCREEN },
                enabled = !streaming,
                modifier = Modifier.weight(1f),
            ) { Text("Screen") }
        }

        if (broadcastMode == BroadcastMode.SCREEN) {
            Text(stringResource(R.string.studio_screen_hint), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { audioSourceMode = AudioSourceMode.MICROPHONE },
                    enabled = !streaming,
                    modifier = Modifier.weight(1f),
                ) { Text("Microphone") }
                // Device audio can be chosen only when PublishConfig.supportsDeviceAudio accepts
                // the running SDK level; the note below explains when it does not.
                Button(
                    onClick = { audioSourceMode = AudioSourceMode.DEVICE },
                    enabled = !streaming && PublishConfig.supportsDeviceAudio(Build.VERSION.SDK_INT),
                    modifier = Modifier.weight(1f),
                ) { Text("Device audio") }
            }
            if (!PublishConfig.supportsDeviceAudio(Build.VERSION.SDK_INT)) {
                Text(stringResource(R.string.studio_device_audio_unsupported), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (projectionPermissionDenied) {
                Text(
                    stringResource(R.string.studio_projection_denied),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Text(stringResource(R.string.studio_external_camera), style = MaterialTheme.typography.titleSmall)
            // Camera mode lists the external cameras found at entry, and the chosen one is marked
            // with a check.
            if (availableExternalCameras.isEmpty()) {
                Text(stringResource(R.string.studio_external_camera_none), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                availableExternalCameras.forEach { cameraId ->
                    TextButton(
                        onClick = { selectedExternalDeviceId = cameraId },
                        enabled = !streaming,
                    ) {
                        Text(if (selectedExternalDeviceId == cameraId) "✓ $cameraId" else cameraId)
                    }
                }
            }
        }

        Text(stringResource(R.string.studio_audio_devices), style = MaterialTheme.typography.titleSmall)
        if (availableInputDevices.isEmpty()) {
            Text(stringResource(R.string.studio_audio_device_none), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else {
            // Input devices are only listed here; none of them can be selected.
            availableInputDevices.forEach { name ->
                Text("• $name", style = MaterialTheme.typography.bodySmall)
            }
        }

        // Input is cut to 80 characters, so pasting a longer title keeps only its first 80.
        OutlinedTextField(
            value = title,
            onValueChange = { title = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !streaming,
            label = { Text("Title") },
            singleLine = true,
        )
        ExposedDropdownMenuBox(expanded = dropdownExpanded, onExpandedChange = { dropdownExpanded = it }) {
            // The field shows the category name when the slug matches a loaded category and shows
            // the raw slug otherwise, which is empty until a category is picked.
            val selectedCategory = categories.find { it.slug == categorySlug }
            OutlinedTextField(
                value = selectedCategory?.name ?: categorySlug,
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                    .fillMaxWidth(),
                readOnly = true,
                enabled = !streaming,
                label = { Text("Category") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(dropdownExpanded) },
            )
            ExposedDropdownMenu(expanded = dropdownExpanded, onDismissRequest = { dropdownExpanded = false }) {
                categories.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(category.name) },
                        onClick = {
                            categorySlug = category.slug
                            dropdownExpanded = false
                        },
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per Quality entry; the when covers every entry, so adding an entry needs
            // a label here.
            Quality.entries.forEach { option ->
                Button(
                    onClick = { quality = option },
                    enabled = !streaming,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        when (option) {
                            Quality.AUTO -> stringResource(R.string.studio_quality_auto)
                            Quality.HD -> "720p"
                            Quality.SD -> "480p"
                        },
                    )
                }
            }
        }
        // In camera mode, Camera starts the preview at once, while Preview first waits until the
        // view is attached to a window.
        if (broadcastMode == BroadcastMode.CAMERA) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { startCameraPreview(rtmpCamera) { previewAttached = it } }) {
                    Text("Camera")
                }
                Button(onClick = { startViewPreview(scope, openGlView, rtmpCamera) { previewRunning = it } }) {
                    Text("Preview")
                }
            }
        }

        if (countdown > 0) Text(countdown.toString(), style = MaterialTheme.typography.displaySmall)
        if (connectionError) Text(stringResource(R.string.studio_error), color = MaterialTheme.colorScheme.error)
        // While streaming, the button is the stop button and is enabled unless starting. Otherwise
        // it needs a non-blank title and category: title "Hi" with no category gives false.
        val canStart = !starting && (streaming || title.isNotBlank() && categorySlug.isNotBlank())
        Button(
            onClick = {
                // An account under 18 by its birthday may only watch; one of unknown age confirms the
                // 18+ consent before its first start; a known adult starts at once.
                if (streaming) confirmStopDialog = true else scope.launch {
                    // isAdult is compared with false, so an unknown result does not refuse and
                    // falls through to the prompt check.
                    val birthday = repository.birthday()
                    val consent = app.ageConsentStore.consent(app.sessionStore.current?.username).first()
                    when {
                        AgeGate.isAdult(birthday) == false -> ageRefused = true
                        AgeGate.needsPrompt(birthday, consent) -> ageConsentDialog = true
                        else -> startBroadcast()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canStart,
        ) { Text(stringResource(if (streaming) R.string.studio_stop else R.string.studio_start)) }

        // Only the last five chat messages are shown.
        if (streaming && session != null) {
            Text(stringResource(R.string.studio_chat), style = MaterialTheme.typography.titleSmall)
            chat.takeLast(5).forEach { message ->
                Text(message.username + ": " + message.text, style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = chatInput,
                    onValueChange = { chatInput = it.take(200) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Message") },
                    singleLine = true,
                )
                // Sends the field text as typed and empties the field.
                Button(
                    onClick = {
                        repository.sendChat(chatInput)
                        chatInput = ""
                    },
                ) { Text("Send") }
            }
        }
        TextButton(onClick = onPcKey, enabled = !streaming) { Text("PC") }
    }

    // The pair is split into duration and viewer count for the summary text; either button or a
    // dismiss clears it.
    summary?.let { (durationMillis, viewerCount) ->
        AlertDialog(
            onDismissRequest = { summary = null },
            confirmButton = { TextButton(onClick = { summary = null }) { Text("OK") } },
            title = { Text("Broadcast summary") },
            text = {
                Text(
                    stringResource(
                        R.string.studio_summary_body,
                        LiveClock.format(durationMillis),
                        viewerCount,
                    ),
                )
            },
        )
    }

    // Stopping needs this confirmation; stopForUser records the summary before the broadcast ends.
    if (confirmStopDialog) {
        AlertDialog(
            onDismissRequest = { confirmStopDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmStopDialog = false
                        stopForUser(
                            startedAtMillisState,
                            viewersState,
                            summaryState,
                            rtmpCamera,
                            rtmpDisplay,
                            repository,
                            scope,
                            context,
                            sessionState,
                        )
                    },
                ) { Text("Stop") }
            },
            dismissButton = { TextButton(onClick = { confirmStopDialog = false }) { Text("Cancel") } },
            title = { Text("Stop broadcast?") },
        )
    }

    // Consent is saved and the broadcast started in one coroutine, so the save completes before
    // startBroadcast runs.
    if (ageConsentDialog) {
        AlertDialog(
            onDismissRequest = { ageConsentDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        ageConsentDialog = false
                        scope.launch {
                            setAgeConsent(app, app.sessionStore.current?.username.orEmpty())
                            startBroadcast()
                        }
                    },
                ) { Text(stringResource(R.string.age_confirm)) }
            },
            title = { Text(stringResource(R.string.age_title)) },
            text = { Text(stringResource(R.string.age_text)) },
        )
    }

    // Shown to an account judged under 18; it has no start action, only OK.
    if (ageRefused) {
        AlertDialog(
            onDismissRequest = { ageRefused = false },
            confirmButton = { TextButton(onClick = { ageRefused = false }) { Text("OK") } },
            title = { Text(stringResource(R.string.age_title)) },
            text = { Text(stringResource(R.string.age_text)) },
        )
    }
}

/**
 * Each publisher is stopped in its own runCatching, so a camera error does not keep the display
 * from stopping. The camera preview stops even when it was not streaming, and the foreground
 * service is always stopped.
 */
private fun stopAll(context: Context, camera: RtmpCamera2, display: RtmpDisplay) {
    runCatching {
        if (camera.isStreaming) camera.stopStream()
        camera.stopPreview()
    }
    runCatching { if (display.isStreaming) display.stopStream() }
    context.stopService(Intent(context, LivePublishService::class.java))
}

/**
 * Ends the broadcast on the device and, when something was publishing, on the server. It closes
 * the chat channel and clears the slug in every case.
 */
internal fun stopBroadcastLocallyAndRemotely(
    camera: RtmpCamera2,
    display: RtmpDisplay,
    repository: LiveRepository,
    scope: CoroutineScope,
    context: Context,
    slugState: MutableState<String?>,
) {
    // Read before stopAll, because stopping the streams clears isStreaming and would hide that a
    // broadcast was live.
    val wasPublishing = camera.isStreaming || display.isStreaming
    stopAll(context, camera, display)
    repository.closeChannel()
    slugState.value = null
    if (wasPublishing) {
        // The remote stop runs on the given scope after the local state is already cleared, so the
        // UI does not wait for the server.
        scope.launch {
            // Best-effort: a failed remote stop is ignored.
            runCatching { repository.stopBroadcast() }
        }
    }
}

/**
 * The user's stop path: records the session summary, then runs the shared local and remote stop.
 */
private fun stopForUser(
    startedAt: MutableState<Long>,
    viewers: State<Int>,
    lastSession: MutableState<Pair<Long, Int>?>,
    camera: RtmpCamera2,
    display: RtmpDisplay,
    repository: LiveRepository,
    scope: CoroutineScope,
    context: Context,
    slugState: MutableState<String?>,
) {
    // A positive start time marks a running session; its length and the current viewer count are
    // kept as the last session.
    if (startedAt.value > 0) {
        // The summary pairs LiveClock.elapsedMillis from the stored start to now with the current
        // viewer count.
        lastSession.value =
            LiveClock.elapsedMillis(startedAt.value, System.currentTimeMillis()) to viewers.value
    }
    // Resetting to zero makes a second stop record no new summary.
    startedAt.value = 0L
    stopBroadcastLocallyAndRemotely(camera, display, repository, scope, context, slugState)
}

/**
 * Counts down for about three seconds, then sets up the broadcast in order: token, video profile,
 * encoder start, server start, slug, start time, chat channel and foreground service. Any throw
 * raises the error flag and returns false; steps done before the throw are not undone here.
 */
private suspend fun launchBroadcast(
    countdownValue: MutableIntState,
    repository: LiveRepository,
    context: Context,
    qualityState: MutableState<Quality>,
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    slugState: MutableState<String?>,
    startedAtState: MutableState<Long>,
    broadcastModeState: MutableState<BroadcastMode>,
    errorState: MutableState<Boolean>,
    start: suspend (PublishToken, VideoProfile) -> Unit,
): Boolean {
    // Each second is shown through the countdown state before a one-second delay, so 3, 2 and 1
    // each stay up for about a second.
    for (second in 3 downTo 1) {
        countdownValue.intValue = second
        delay(1_000)
    }
    countdownValue.intValue = 0
    return runCatching {
        val token = repository.publishToken()
        // The profile depends on the chosen quality and on whether the active network is cellular.
        val profile = PublishConfig.videoProfile(qualityState.value, context.isMobile())
        start(token, profile)
        repository.startBroadcast(titleState.value, categoryState.value)
        // A blank slug is stored as null, so no chat channel is opened for it.
        slugState.value = token.slug.takeIf { it.isNotBlank() }
        startedAtState.value = System.currentTimeMillis()
        slugState.value?.let(repository::openChannel)
        // The service is told which mode is publishing through the PUBLISH_EXTRA_MODE extra.
        val intent = Intent(context, LivePublishService::class.java).apply {
            putExtra(
                PUBLISH_EXTRA_MODE,
                if (broadcastModeState.value == BroadcastMode.SCREEN) {
                    PUBLISH_MODE_SCREEN
                } else {
                    PUBLISH_MODE_CAMERA
                },
            )
        }
        context.startForegroundService(intent)
        true
    }.getOrElse { errorState.value = true; false }
}

/**
 * Starts a camera broadcast in the screen scope, passing a starter that drives the camera
 * publisher and the preview view.
 */
private fun startCamera(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    rtmpCamera: RtmpCamera2,
    openGlView: OpenGlView,
    previewMirrored: MutableState<Boolean>,
    selectedCameraId: MutableState<String?>,
    countdown: MutableIntState,
    repository: LiveRepository,
    context: Context,
    quality: MutableState<Quality>,
    title: MutableState<String>,
    category: MutableState<String>,
    ownSlug: MutableState<String?>,
    startedAtMillis: MutableState<Long>,
    broadcastMode: MutableState<BroadcastMode>,
) {
    scope.launch {
        isBusy.value = true
        hasError.value = false
        val started = launchBroadcast(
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
        ) { token, profile ->
            StudioCameraStarter(rtmpCamera, openGlView, previewMirrored, selectedCameraId, scope).start(token, profile)
        }
        // Busy stays raised for the whole setup and, once the stream is started, until the
        // ConnectChecker reports its outcome; a failed setup clears it here.
        if (!started) isBusy.value = false
    }
}

/**
 * Same flow as startCamera for screen capture, and it also clears the projection-denied flag
 * before the countdown.
 */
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
    ownSlug: MutableState<String?>,
    startedAtMillis: MutableState<Long>,
    broadcastMode: MutableState<BroadcastMode>,
) {
    scope.launch {
        isBusy.value = true
        hasError.value = false
        projectionDenied.value = false
        val started = launchBroadcast(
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
        ) { token, profile ->
            StudioScreenStarter(rtmpDisplay, audioSourceMode).start(token, profile)
        }
        // Busy stays raised after a successful setup until the ConnectChecker reports; only a
        // failed setup clears it here.
        if (!started) isBusy.value = false
    }
}

/**
 * Starts the camera broadcast only if every entry in the result is granted; any denial raises the
 * error flag instead. An empty map counts as all granted.
 */
private fun onPermissionsResult(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    rtmpCamera: RtmpCamera2,
    openGlView: OpenGlView,
    previewMirrored: MutableState<Boolean>,
    selectedCameraId: MutableState<String?>,
    countdown: MutableIntState,
    repository: LiveRepository,
    context: Context,
    quality: MutableState<Quality>,
    title: MutableState<String>,
    category: MutableState<String>,
    ownSlug: MutableState<String?>,
    startedAtMillis: MutableState<Long>,
    broadcastMode: MutableState<BroadcastMode>,
    result: Map<String, Boolean>,
) {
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
        hasError.value = true
    }
}

/**
 * Entry point of the start button once the age check passes. It returns at once when the title or
 * category is blank or a start or stream is already running.
 */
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
    selectedCameraId: MutableState<String?>,
    countdown: MutableIntState,
    repository: LiveRepository,
    quality: MutableState<Quality>,
    ownSlug: MutableState<String?>,
    startedAtMillis: MutableState<Long>,
) {
    if (title.value.isBlank() || category.value.isBlank() || busy.value || live.value) return
    if (broadcastMode.value == BroadcastMode.SCREEN) {
        // Screen mode only asks for capture consent here; the projection result callback continues
        // the start.
        projectionLauncher.launch(rtmpDisplay.sendIntent())
        return
    }
    // Camera mode needs the camera and microphone, plus the notification permission from API 33
    // on, for the foreground service notice.
    val required = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        required.add(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Only permissions not yet granted are requested; when all are held, the start runs at once
    // without a dialog.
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

/**
 * Stores the chosen camera id.
 */
private fun onCameraSelected(cameraId: String, selectedCameraId: MutableState<String>) {
    selectedCameraId.value = cameraId
}

/**
 * Stores the chosen quality.
 */
private fun onQualitySelected(value: Quality, quality: MutableState<Quality>) {
    quality.value = value
}

/**
 * Flips the stored flag first, then enables or disables audio on the camera publisher to match the
 * new value.
 */
private fun onAudioToggled(rtmpCamera: RtmpCamera2, audioEnabled: MutableState<Boolean>) {
    audioEnabled.value = !audioEnabled.value
    if (audioEnabled.value) {
        rtmpCamera.enableAudio()
    } else {
        rtmpCamera.disableAudio()
    }
}

/**
 * A switch that throws leaves the mirroring flag and the view unchanged.
 */
private fun onSwitchCamera(rtmpCamera: RtmpCamera2, openGlView: OpenGlView, previewMirrored: MutableState<Boolean>) {
    // The preview mirroring only flips when the camera switch went through.
    val switched = runCatching { rtmpCamera.switchCamera() }.isSuccess
    if (switched) {
        previewMirrored.value = !previewMirrored.value
        openGlView.setIsPreviewHorizontalFlip(previewMirrored.value)
    }
}

/** Starts the camera preview when it is not running and reports whether it runs. */
private fun startCameraPreview(rtmpCamera: RtmpCamera2, onResult: (Boolean) -> Unit) {
    // A failed start is swallowed, and the result is read back from isOnPreview, so a failure
    // reports false.
    if (!rtmpCamera.isOnPreview) runCatching { rtmpCamera.startPreview() }
    onResult(rtmpCamera.isOnPreview)
}

/** The preview draws into [openGlView], so it starts once the view is attached to a window. */
private fun startViewPreview(scope: CoroutineScope, openGlView: OpenGlView, rtmpCamera: RtmpCamera2, onResult: (Boolean) -> Unit) {
    scope.launch {
        // Polls every 50 ms and ends only once the view is attached or the scope is cancelled.
        while (!openGlView.isAttachedToWindow) delay(50)
        startCameraPreview(rtmpCamera, onResult)
    }
}

/**
 * Blank input is ignored; otherwise the trimmed text is sent and the field is cleared.
 */
private fun onChatSend(repository: LiveRepository, chatInput: MutableState<String>) {
    if (chatInput.value.isBlank()) return
    repository.sendChat(chatInput.value.trim())
    chatInput.value = ""
}

/**
 * True only when the active network has a cellular transport; a missing ConnectivityManager or no
 * active network capabilities gives false.
 */
private fun Context.isMobile(): Boolean {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return false
    val active = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
}
