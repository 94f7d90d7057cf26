/*
 * Composes one channel's watch page from the live repository's flows and an ExoPlayer remembered
 * here. The collected flows (current channel, stream URL, live flag, viewers, notice, chat,
 * recordings) drive the header, chat list and recordings. Local state for the chosen recording,
 * playback failure and moderation input is passed as MutableState holders to helper objects, so
 * the helpers work on the same state this screen reads. The URL to play is the chosen recording's
 * or else the live stream's, and each change reloads the player, while a loop asks the repository
 * to refresh the stream URL when StreamUrlPolicy says so. RecordingItem draws one row of the
 * recordings list.
 */
package com.ixlelor.live.ui.watch

import android.content.Intent
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixlelor.live.BelgiLiveApp
import com.ixlelor.live.R
import com.ixlelor.live.data.AppPreferences
import com.ixlelor.live.data.live.ChatMessage
import com.ixlelor.live.data.live.LiveClock
import com.ixlelor.live.data.live.LiveNotice
import com.ixlelor.live.data.live.LiveRecording
import com.ixlelor.live.data.live.StreamUrlPolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Report reasons as sent to the server, with their labels. */
private val reportReasons = listOf(
    "spam" to R.string.reason_spam,
    "violence" to R.string.reason_violence,
    "hate" to R.string.reason_hate,
    "sexual" to R.string.reason_sexual,
    "child" to R.string.reason_child,
    "copyright" to R.string.reason_copyright,
    "other" to R.string.reason_other,
)

/** Slow mode choices in seconds; 0 turns it off. */
private val slowModeChoices = listOf(0, 10, 30)

/**
 * Watch screen of one channel: the live stream (or a recording) in an ExoPlayer, the channel's
 * header and notices, follow / share / report / mute, the chat, the owner's moderation and the
 * recordings. The channel is opened on entry and closed on leave. Keyed on the slug, so another
 * channel opened in its place starts afresh (player, recording, fields).
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun WatchScreen(slug: String, onBack: () -> Unit) = key(slug) {
    val context = LocalContext.current
    val repository = BelgiLiveApp.get(context).liveRepository
    val scope = rememberCoroutineScope()
    // Kept as a State object rather than read through a delegate, because RecordingItemContent is
    // given the holder itself. channel is its value at this composition and may be null, which
    // every use below allows for.
    val channelState = repository.current.collectAsStateWithLifecycle()
    val channel = channelState.value
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values can lag while the screen is in the background.
    val streamUrl by repository.streamUrl.collectAsStateWithLifecycle()
    val isLive by repository.isLive.collectAsStateWithLifecycle()
    val viewers by repository.viewers.collectAsStateWithLifecycle()
    val notice by repository.notice.collectAsStateWithLifecycle()
    val chat by repository.chat.collectAsStateWithLifecycle()
    val recordings by repository.recordings.collectAsStateWithLifecycle()

    // These are plain MutableState holders, not delegated vars, because they are passed as holders
    // to WatchPlayerListener, RecordingItemContent and the moderation helpers. Like every
    // remembered value here, they start afresh only when key(slug) opens another channel.
    val vodUrl = remember { mutableStateOf<String?>(null) }
    val vodTitle = remember { mutableStateOf<String?>(null) }
    val vodMessage = remember { mutableStateOf<Int?>(null) }
    val autoUrlRetried = remember { mutableStateOf(false) }
    val playbackFailed = remember { mutableStateOf(false) }
    val banUserId = remember { mutableStateOf("") }
    val banReason = remember { mutableStateOf("") }
    val modResult = remember { mutableStateOf<Int?>(null) }
    var chatInput by remember { mutableStateOf("") }
    var chatExpanded by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    var reportReason by remember { mutableStateOf<String?>(null) }
    var reportDescription by remember { mutableStateOf("") }
    // Read from preferences once per slug. After that, the menu toggle writes both this state and
    // the preference, so the two stay in step.
    var muted by remember { mutableStateOf(AppPreferences.isChannelMuted(context, slug)) }

    // openChannel runs when this effect enters. The DisposableEffectResult from ChannelCloseEffect
    // is disposed when the slug changes or the screen leaves composition, so each open is paired
    // with one disposal.
    DisposableEffect(slug) {
        repository.openChannel(slug)
        ChannelCloseEffect(repository)
    }

    // Built once per slug. playWhenReady lets it start as soon as prepare() has media, and the
    // volume comes from the last saved value.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            volume = AppPreferences.lastVolume(context)
            playWhenReady = true
        }
    }
    // Keyed on the player, so PlayerReleaseEffect's disposal runs once, when the screen leaves
    // composition.
    DisposableEffect(player) { PlayerReleaseEffect(player) }
    // Created once and given the state holders rather than their values, so it works on the same
    // autoUrlRetried, vodUrl and playbackFailed this screen reads.
    val listener = remember {
        WatchPlayerListener(repository, autoUrlRetried, vodUrl, playbackFailed, context).listener
    }
    // The listener is added when this effect enters, and PlayerListenerEffect supplies what runs
    // on disposal for that same player and listener pair.
    DisposableEffect(player, listener) {
        player.addListener(listener)
        PlayerListenerEffect(player, listener)
    }
    // A recording being watched wins over the live stream; with neither the player is emptied.
    val playUrl = vodUrl.value ?: streamUrl
    // Each new playUrl cancels the previous run and reloads the player. A null URL gives an empty
    // list, which clears the playlist before prepare(). For example, tapping a recording sets
    // vodUrl, so playUrl becomes that recording's URL; clearing vodUrl later switches back to
    // streamUrl.
    LaunchedEffect(playUrl) {
        player.setMediaItems(listOfNotNull(playUrl?.let(MediaItem::fromUri)))
        player.prepare()
    }
    // Keyed on Unit, so recompositions don't restart it; leaving composition cancels it at the
    // delay. Every CHECK_INTERVAL_MS it compares the repository's expiry with the wall clock and
    // asks for a new URL only when StreamUrlPolicy says to. If that updates streamUrl, the effect
    // above reloads the player.
    LaunchedEffect(Unit) {
        while (true) {
            delay(StreamUrlPolicy.CHECK_INTERVAL_MS)
            if (StreamUrlPolicy.shouldRefresh(repository.streamExpiresAt, System.currentTimeMillis())) {
                repository.refreshStreamUrl()
            }
        }
    }

    // False both for a viewer and while the channel is still null, so delete buttons and
    // moderation controls stay hidden until the channel marks this user as owner.
    val isOwner = channel?.isOwner == true
    // When collapsed, only the last three messages show. With 10 messages that is indexes 7 to 9;
    // with 2 messages, both show.
    val shownChat = if (chatExpanded) chat else chat.takeLast(3)
    // Rebuilt on every recomposition from the current recordings list, so the item lambda below
    // indexes the same list that the items count comes from.
    val recordingItemContent =
        RecordingItemContent(recordings, scope, repository, channelState, vodUrl, vodTitle, vodMessage)

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.web_go_back)) }
            Box(Modifier.weight(1f))
            Box {
                TextButton(onClick = { menuOpen = true }) { Text(stringResource(R.string.action_more)) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.report)) },
                        onClick = { menuOpen = false; reportOpen = true },
                    )
                    // Muted channels are skipped by PushNotifier.
                    DropdownMenuItem(
                        text = { Text(stringResource(if (muted) R.string.action_unmute else R.string.action_mute)) },
                        onClick = {
                            muted = !muted
                            AppPreferences.setChannelMuted(context, slug, muted)
                            menuOpen = false
                        },
                    )
                }
            }
        }
        // The factory runs once per view, so the surface is attached to the player once. At 16:9,
        // a screen 360 dp wide gets a video area 202.5 dp tall.
        AndroidView(
            factory = { SurfaceView(it).also(player::setVideoSurfaceView) },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        )
        // The player's own state stays in view under it while the list below scrolls.
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Retry clears the flag first and re-prepares the media items already set. playUrl
            // does not change, so the LaunchedEffect above does not rerun.
            if (playbackFailed.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.playback_error), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { playbackFailed.value = false; player.prepare() }) {
                        Text(stringResource(R.string.retry))
                    }
                }
            }
            // Shown only while a recording is chosen. Going back clears both the URL and the
            // title; with vodUrl null, playUrl falls back to streamUrl. vodMessage is left as it
            // is.
            vodTitle.value?.let { title ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vodUrl.value = null; vodTitle.value = null }) {
                        Text(stringResource(R.string.back_to_live))
                    }
                }
            }
            // vodMessage holds a string resource id, which is resolved here so the text follows
            // the current locale.
            vodMessage.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // With no channel yet, the header shows an empty title and a bare @.
                    Text(channel?.title.orEmpty(), style = MaterialTheme.typography.titleLarge)
                    Text(
                        "@${channel?.username.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // While live, the label is in the error colour and the viewer count
                        // follows it; offline shows only the muted label.
                        Text(
                            stringResource(if (isLive) R.string.live_recording else R.string.offline),
                            style = MaterialTheme.typography.labelMedium,
                            color = if (isLive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (isLive) {
                            Text(
                                stringResource(R.string.viewers_count, viewers),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    // A when used as a value must be exhaustive, so a new LiveNotice case fails to
                    // compile here until it is given text. The Moderation case shows
                    // current.reason as it is, not a string resource.
                    val noticeText = when (val current = notice) {
                        null -> null
                        LiveNotice.StreamEnded -> stringResource(R.string.stream_ended)
                        LiveNotice.StreamReplaced -> stringResource(R.string.stream_replaced)
                        LiveNotice.KeyReset -> stringResource(R.string.key_reset)
                        LiveNotice.ConnectionLost -> stringResource(R.string.connection_lost)
                        is LiveNotice.Moderation -> current.reason
                    }
                    noticeText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled until a channel exists. The label comes from
                        // channel.isFollowing, not from a local flag, so it changes only when the
                        // current flow emits a channel with a new value.
                        Button(onClick = { channel?.let(repository::toggleFollow) }, enabled = channel != null) {
                            Text(stringResource(if (channel?.isFollowing == true) R.string.unfollow else R.string.follow))
                        }
                        // The share text combines the channel's username with a link built from
                        // the slug, and the chooser is opened with a null title.
                        OutlinedButton(
                            onClick = {
                                val text = context.getString(R.string.share_text, channel?.username.orEmpty(), "https://stream-site.example/$slug")
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                                context.startActivity(Intent.createChooser(send, null))
                            },
                        ) { Text(stringResource(R.string.share)) }
                    }
                }
            }

            item {
                // Switches shownChat between the last three messages and the whole list.
                TextButton(onClick = { chatExpanded = !chatExpanded }) {
                    Text(stringResource(if (chatExpanded) R.string.chat_collapse else R.string.chat_expand))
                }
            }
            // Keys are prefixed because chat and recordings share one LazyColumn, where keys must
            // be unique. A message and a recording that both have id 5 become chat:5 and
            // recording:5.
            items(
                count = shownChat.size,
                key = ItemKeyAtIndex({ "chat:" + (it as ChatMessage).id }, shownChat) as (Int) -> Any,
                contentType = ItemContentTypeAtIndex(NullItemFunction, shownChat),
            ) { index ->
                val message = shownChat[index]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only host and admin get a badge. Any other role shows just the name and the
                    // text.
                    val role = when (message.role) {
                        "host" -> R.string.chat_role_host
                        "admin" -> R.string.chat_role_admin
                        else -> null
                    }
                    role?.let {
                        Text(
                            stringResource(it),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                    Text("${message.username}: ${message.text}", modifier = Modifier.weight(1f))
                    if (isOwner) {
                        // Keying remember on the message keeps one click action per message across
                        // recompositions and makes a new one only when that message changes.
                        TextButton(onClick = remember(message) { DeleteChatAction(repository, message) }) {
                            Text(stringResource(R.string.chat_delete))
                        }
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input longer than 200 characters is cut to its first 200, whether it is
                    // typed or pasted.
                    OutlinedTextField(
                        value = chatInput,
                        onValueChange = { chatInput = it.take(200) },
                        label = { Text(stringResource(R.string.chat_hint)) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Disabled for blank input, so text made only of whitespace is never sent. The
                    // trimmed text is sent and the field cleared in the same click, without
                    // waiting for a result.
                    TextButton(
                        onClick = { repository.sendChat(chatInput.trim()); chatInput = "" },
                        enabled = chatInput.isNotBlank(),
                    ) { Text(stringResource(R.string.send)) }
                }
            }

            // The whole moderation block exists only for the owner. Its fields keep their text if
            // the block disappears and comes back, because their state is held above.
            if (isOwner) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(stringResource(R.string.mod_title), style = MaterialTheme.typography.titleMedium)
                        Row {
                            // One button per choice: 0 shows the off label, while 10 and 30 show
                            // the slow label with their seconds. Each click launches applySlowMode
                            // in the screen's scope, so leaving the screen cancels it.
                            slowModeChoices.forEach { seconds ->
                                TextButton(onClick = { scope.launch { applySlowMode(repository, slug, seconds, modResult) } }) {
                                    Text(if (seconds == 0) stringResource(R.string.mod_off) else stringResource(R.string.mod_slow, seconds))
                                }
                            }
                        }
                        OutlinedTextField(
                            value = banUserId.value,
                            onValueChange = { banUserId.value = it },
                            label = { Text(stringResource(R.string.mod_user_id)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = banReason.value,
                            onValueChange = { banReason.value = it },
                            label = { Text(stringResource(R.string.mod_reason)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Ban receives the id and reason holders, unban only the id. Both are
                            // given modResult, which is shown below as a string resource.
                            Button(onClick = { scope.launch { banUserAction(repository, slug, banUserId, banReason, modResult) } }) {
                                Text(stringResource(R.string.mod_ban))
                            }
                            OutlinedButton(onClick = { scope.launch { unbanUserAction(repository, slug, banUserId, modResult) } }) {
                                Text(stringResource(R.string.mod_unban))
                            }
                        }
                        modResult.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.primary) }
                    }
                }
            }

            item {
                Column {
                    Text(stringResource(R.string.recordings_title), style = MaterialTheme.typography.titleMedium)
                    // The heading always shows. The empty text appears only when there are no
                    // recordings, and then the items below have a count of 0.
                    if (recordings.isEmpty()) {
                        Text(stringResource(R.string.recordings_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Each row comes from recordingItemContent, which receives this item scope and an
            // index into the same recordings list.
            items(
                count = recordings.size,
                key = ItemKeyAtIndex({ "recording:" + (it as LiveRecording).id }, recordings) as (Int) -> Any,
                contentType = ItemContentTypeAtIndex(NullItemFunction, recordings),
            ) { index -> recordingItemContent(this, index) }
        }
    }

    // The chosen reason and the description are not reset when the dialog closes, so reopening it
    // shows the previous selection. Confirm stays disabled until a reason is picked, then sends
    // the reason's key with the trimmed description and closes the dialog.
    if (reportOpen) {
        AlertDialog(
            onDismissRequest = { reportOpen = false },
            title = { Text(stringResource(R.string.report_title)) },
            text = {
                Column {
                    // The whole row is selectable, and the radio button has a null onClick so taps
                    // go to the row. The first value of each pair is what gets sent; the second
                    // only supplies the label.
                    reportReasons.forEach { (reason, label) ->
                        Row(
                            modifier = Modifier.fillMaxWidth().selectable(reportReason == reason) { reportReason = reason },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = reportReason == reason, onClick = null)
                            Text(stringResource(label))
                        }
                    }
                    OutlinedTextField(
                        value = reportDescription,
                        onValueChange = { reportDescription = it },
                        label = { Text(stringResource(R.string.report_description)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        reportReason?.let { repository.report(slug, it, reportDescription.trim()) }
                        reportOpen = false
                    },
                    enabled = reportReason != null,
                ) { Text(stringResource(R.string.report)) }
            },
            dismissButton = {
                TextButton(onClick = { reportOpen = false }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/** One recording: its start time and duration; tapping plays it, and the owner may delete it. */
@Composable
internal fun RecordingItem(recording: LiveRecording, canDelete: Boolean, onPlay: () -> Unit, onDelete: () -> Unit) {
    // Tapping anywhere on the card plays the recording. The delete button inside it has its own
    // onClick.
    Card(onClick = onPlay, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(recording.startedAt, style = MaterialTheme.typography.titleSmall)
                // Multiplying durationSeconds by 1000L gives milliseconds as a Long for
                // LiveClock.format; for example, 95 seconds becomes 95000.
                Text(
                    stringResource(R.string.recording_duration, LiveClock.format(recording.durationSeconds * 1000L)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The delete button appears only when the caller passes canDelete as true.
            if (canDelete) {
                TextButton(onClick = onDelete) { Text(stringResource(R.string.recording_delete)) }
            }
        }
    }
}
