package com.ixlelor.live.ui.studio

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import com.ixlelor.live.data.live.LiveClock
import com.ixlelor.live.data.live.LiveNotice
import com.ixlelor.live.data.publish.AudioSourceMode
import com.ixlelor.live.data.publish.BroadcastMode
import com.ixlelor.live.data.publish.PublishConfig
import com.ixlelor.live.data.publish.PublisherHolder
import com.ixlelor.live.data.publish.Quality
import com.pedro.common.ConnectChecker
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.rtmp.RtmpDisplay
import com.pedro.library.view.OpenGlView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioScreen(onPcKey: () -> Unit) {
    val context = LocalContext.current
    val app = BelgiLiveApp.get(context)
    val repository = app.liveRepository
    val categories by repository.categories.collectAsStateWithLifecycle()
    // Kept as a State rather than only a delegate, so stopForUser can read the count at the moment
    // of stopping, not a value captured earlier.
    val viewersState = repository.viewers.collectAsStateWithLifecycle()
    val viewers by viewersState
    val chat by repository.chat.collectAsStateWithLifecycle()
    val notice by repository.notice.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Inputs the user typed or picked are saveable and survive recreation. Connection, session and
    // countdown state use plain remember and start fresh.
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
    var previewAttached by rememberSaveable { mutableStateOf(true) }
    val selectedExternalDeviceIdState = remember { mutableStateOf<String?>(null) }
    var selectedExternalDeviceId by selectedExternalDeviceIdState
    var availableExternalCameras by remember { mutableStateOf(emptyList<String>()) }
    var availableInputDevices by remember { mutableStateOf(emptyList<String>()) }
    val countdownState = remember { mutableIntStateOf(0) }
    val countdown by countdownState
    val streamingState = remember { mutableStateOf(false) }
    var streaming by streamingState
    val previewRunningState = remember { mutableStateOf(true) }
    var previewRunning by previewRunningState
    val startingState = remember { mutableStateOf(false) }
    var starting by startingState
    val connectionErrorState = remember { mutableStateOf(false) }
    var connectionError by connectionErrorState
    val projectionPermissionDeniedState = remember { mutableStateOf(false) }
    var projectionPermissionDenied by projectionPermissionDeniedState
    var dropdownExpanded by remember { mutableStateOf(false) }
    var confirmStopDialog by remember { mutableStateOf(false) }
    // Each of these is passed as a State holder to helpers outside composition. The helpers write
    // through it and the screen recomposes from the same value.
    val sessionState = remember { mutableStateOf<String?>(null) }
    val session by sessionState
    val startedAtMillisState = remember { mutableStateOf(0L) }
    val summaryState = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    var summary by summaryState
    var chatInput by remember { mutableStateOf("") }

    // Remembered so the AndroidView factory and RtmpCamera2 always share one view instance across
    // recompositions.
    val openGlView = remember { OpenGlView(context) }
    // One checker is shared by the camera and display publishers, so either mode drives the same
    // flags. Every outcome clears starting, which re-enables the start button.
    val connectChecker = remember {
        object : ConnectChecker {
            override fun onConnectionStarted(url: String) {
                starting = false
            }

            override fun onConnectionSuccess() {
                streaming = true
                starting = false
                connectionError = false
            }

            override fun onConnectionFailed(reason: String) {
                streaming = false
                starting = false
                connectionError = true
            }

            override fun onDisconnect() {
                streaming = false
                starting = false
            }

            /**
             * An auth error flags the failure but leaves streaming as it was.
             */
            override fun onAuthError() {
                connectionError = true
                starting = false
            }

            override fun onAuthSuccess() = Unit
        }
    }
    val rtmpCamera = remember { RtmpCamera2(openGlView, connectChecker) }
    val rtmpDisplay = remember { RtmpDisplay(context, false, connectChecker) }

    DisposableEffect(Unit) {
        // The holder gets the camera publisher and a stop callback that does the same full stop as
        // leaving the screen.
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
        // Leaving the screen ends the broadcast on both the device and the server, so a stream
        // never outlives the screen that owns the encoder.
        onDispose {
            stopBroadcastLocallyAndRemotely(
                rtmpCamera,
                rtmpDisplay,
                repository,
                scope,
                context,
                sessionState,
            )
        }
    }

    LaunchedEffect(Unit) {
        // Any failure while listing cameras leaves an empty list, which shows the "none" hint
        // instead of crashing the screen.
        availableExternalCameras = runCatching {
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
            context.getSystemService(AudioManager::class.java)
                ?.getDevices(AudioManager.GET_DEVICES_INPUTS)
                ?.mapNotNull { device -> device.productName?.toString()?.trim()?.takeIf { it.isNotBlank() } }
                ?.distinct()
                ?: emptyList()
        }.getOrDefault(emptyList())
    }

    // Permission results go straight into the camera start, which receives the grants and decides
    // what to do with them.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        startCameraAfterPermissions(
            scope = scope,
            starting = startingState,
            connectionError = connectionErrorState,
            rtmpCamera = rtmpCamera,
            openGlView = openGlView,
            previewRunning = previewRunningState,
            selectedExternalDeviceId = selectedExternalDeviceIdState,
            countdown = countdownState,
            repository = repository,
            context = context,
            quality = qualityState,
            title = titleState,
            categorySlug = categorySlugState,
            session = sessionState,
            startedAtMillis = startedAtMillisState,
            broadcastMode = broadcastModeState,
            grants = grants,
        )
    }
    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The check above makes data non-null here.
            rtmpDisplay.setIntentResult(result.resultCode, result.data!!)
            startScreen(
                scope = scope,
                starting = startingState,
                connectionError = connectionErrorState,
                projectionPermissionDenied = projectionPermissionDeniedState,
                rtmpDisplay = rtmpDisplay,
                audioSourceMode = audioSourceModeState,
                countdown = countdownState,
                repository = repository,
                context = context,
                quality = qualityState,
                title = titleState,
                categorySlug = categorySlugState,
                session = sessionState,
                startedAtMillis = startedAtMillisState,
                broadcastMode = broadcastModeState,
            )
        } else {
            projectionPermissionDenied = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The factory returns the remembered view rather than building a new one.
        AndroidView(factory = { openGlView }, modifier = Modifier.fillMaxWidth().height(240.dp))
        Text(stringResource(R.string.e2ee_notice), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.studio_warning_record), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.studio_warning_copyright), style = MaterialTheme.typography.bodySmall)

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

        if (streaming) {
            Text(stringResource(R.string.viewers_count, viewers), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }

        Text(stringResource(R.string.studio_mode), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Mode, audio source, camera, title, category and quality are locked while live. This
            // keeps the running stream's setup fixed.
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
                // Device audio is selectable only on SDK levels PublishConfig accepts. The note
                // below explains why it is greyed out.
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
            availableInputDevices.forEach { name ->
                Text("• $name", style = MaterialTheme.typography.bodySmall)
            }
        }

        OutlinedTextField(
            value = title,
            onValueChange = { title = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !streaming,
            label = { Text("Title") },
            singleLine = true,
        )
        ExposedDropdownMenuBox(expanded = dropdownExpanded, onExpandedChange = { dropdownExpanded = it }) {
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
        if (broadcastMode == BroadcastMode.CAMERA) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These preview controls exist only in camera mode. Screen mode has no camera to
                // attach.
                Button(onClick = { startCameraPreview(rtmpCamera) { previewAttached = it } }) {
                    Text("Camera")
                }
                Button(onClick = { startViewPreview(scope, openGlView, rtmpCamera) { previewRunning = it } }) {
                    Text("Preview")
                }
            }
        }

        // The countdown shows only while above zero.
        if (countdown > 0) Text(countdown.toString(), style = MaterialTheme.typography.displaySmall)
        if (connectionError) Text(stringResource(R.string.studio_error), color = MaterialTheme.colorScheme.error)
        // && binds tighter than ||, so this reads streaming || (title && category). Stop is
        // therefore always available while live, and starting needs both fields. A title of only
        // spaces counts as blank and keeps the button off.
        val canStart = !starting && (streaming || title.isNotBlank() && categorySlug.isNotBlank())
        Button(
            onClick = {
                if (streaming) confirmStopDialog = true else requestStart(
                    projectionLauncher = projectionLauncher,
                    rtmpDisplay = rtmpDisplay,
                    permissionLauncher = permissionLauncher,
                    title = titleState,
                    categorySlug = categorySlugState,
                    starting = startingState,
                    streaming = streamingState,
                    broadcastMode = broadcastModeState,
                    context = context,
                    scope = scope,
                    connectionError = connectionErrorState,
                    rtmpCamera = rtmpCamera,
                    openGlView = openGlView,
                    previewRunning = previewRunningState,
                    selectedExternalDeviceId = selectedExternalDeviceIdState,
                    countdown = countdownState,
                    repository = repository,
                    quality = qualityState,
                    session = sessionState,
                    startedAtMillis = startedAtMillisState,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canStart,
        ) { Text(stringResource(if (streaming) R.string.studio_stop else R.string.studio_start)) }

        // Chat needs both a live connection and a session id. Only the latest 5 messages are
        // shown.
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
                Button(
                    onClick = {
                        repository.sendChat(chatInput)
                        chatInput = ""
                    },
                ) { Text("Send") }
            }
        }
        // Disabled while live, so the PC key flow can't be opened mid-broadcast.
        TextButton(onClick = onPcKey, enabled = !streaming) { Text("PC") }
    }

    // The summary pair holds the duration in milliseconds and the viewer count. It stays until the
    // user dismisses it.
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
}
