/*
 * Holds live-streaming state as StateFlows and fills them from LiveApi calls and incoming
 * LiveEvents. refresh loads the browse lists. openChannel loads one channel, its chat, stream URL
 * and recordings, then opens a LiveSocket; closeChannel undoes all of that. handleEvent and
 * setConnected act only for the channel in activeSlug. A generation counter plus job cancellation
 * keep late results for a replaced channel from landing, and failed loads surface as a
 * ConnectionLost notice instead of exceptions.
 */
package com.ixlelor.live.data.live

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Live channels first, then by viewer count, highest first. */
fun List<LiveChannel>.sortedLiveFirst(): List<LiveChannel> =
    sortedWith(
        compareByDescending<LiveChannel> { it.isLive }
            .thenByDescending { it.viewers },
    )

/**
 * socketFactory is called once per connectSocket, so each opened channel gets a fresh LiveSocket.
 */
class LiveRepository(
    private val api: LiveApi,
    private val socketFactory: () -> LiveSocket,
    private val scope: CoroutineScope,
) {
    // Each private MutableStateFlow is written only inside this class and exposed read-only beside
    // it.
    private val _channels = MutableStateFlow<List<LiveChannel>>(emptyList())
    val channels = _channels.asStateFlow()
    private val _categories = MutableStateFlow<List<LiveCategory>>(emptyList())
    val categories = _categories.asStateFlow()
    private val _following = MutableStateFlow<List<LiveChannel>>(emptyList())
    val following = _following.asStateFlow()
    private val _current = MutableStateFlow<LiveChannel?>(null)
    val current = _current.asStateFlow()
    private val _streamUrl = MutableStateFlow<String?>(null)
    val streamUrl = _streamUrl.asStateFlow()
    private val _recordings = MutableStateFlow<List<LiveRecording>>(emptyList())
    val recordings = _recordings.asStateFlow()
    private val _chat = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chat = _chat.asStateFlow()
    private val _viewers = MutableStateFlow(0)
    val viewers = _viewers.asStateFlow()
    private val _isLive = MutableStateFlow(false)
    val isLive = _isLive.asStateFlow()
    private val _connected = MutableStateFlow(false)
    val connected = _connected.asStateFlow()
    // Holds only the latest notice; a new one overwrites the old until a successful load or
    // reconnection clears it.
    private val _notice = MutableStateFlow<LiveNotice?>(null)
    val notice = _notice.asStateFlow()
    private val _refreshing = MutableStateFlow(false)
    val refreshing = _refreshing.asStateFlow()

    // Each refresh cancels the previous job, so only the latest request's results are kept.
    private var refreshJob: Job? = null
    private var channelJob: Job? = null
    // Bumped on every open/close so late coroutine results for an old channel are dropped.
    private var channelGeneration = 0
    private var socket: LiveSocket? = null
    // Set only in connectSocket, so events, chat sends and stream refreshes are ignored until a
    // channel has fully loaded.
    private var activeSlug: String? = null
    private var streamUrlExpiresAt = 0L

    fun refresh(category: String? = null, query: String? = null, sort: String = "viewers") {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            _refreshing.value = true
            try {
                // The lists load one after another; if a later call fails, lists already assigned
                // keep their new values and only the notice reports the failure.
                _channels.value = api.getChannels(category, query, sort = sort)
                _categories.value = api.getCategories()
                _following.value = api.getFollowing().sortedLiveFirst()
                // A retry that loads again takes back the notice of the failed load.
                if (_notice.value == LiveNotice.ConnectionLost) _notice.value = null
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled refresh is not reported as ConnectionLost; finally still
                // clears the refreshing flag.
                throw cancelled
            } catch (e: Exception) {
                _notice.value = LiveNotice.ConnectionLost
            } finally {
                _refreshing.value = false
            }
        }
    }

    suspend fun birthday() = api.getBirthday()

    suspend fun publishToken() = api.getPublishToken()

    suspend fun startBroadcast(title: String, category: String, description: String = "") {
        api.startStream(title, category, description)
    }

    suspend fun stopBroadcast() {
        // The API call runs first, so if it throws, the live flag and stream URL stay unchanged.
        api.stopStream()
        _isLive.value = false
        _streamUrl.value = null
    }

    suspend fun pcKey() = api.getPcKey()

    suspend fun revealPcKey(code: String) = api.revealPcKey(code)

    suspend fun resetPcKey(code: String) = api.resetPcKey(code)

    suspend fun myChannel() = api.getMyChannel()

    suspend fun updateMyChannel(title: String, category: String?, description: String) =
        api.updateMyChannel(title, category, description)

    suspend fun registerPushToken(token: String) {
        api.registerPushToken(token)
    }

    suspend fun unregisterPushToken(token: String) {
        api.unregisterPushToken(token)
    }

    val streamExpiresAt: Long get() = streamUrlExpiresAt

    fun release() = closeChannel()

    // Exceptions propagate; openChannel wraps this call so a recordings failure does not fail the
    // channel load.
    suspend fun loadRecordings(slug: String) {
        _recordings.value = api.getRecordings(slug)
    }

    suspend fun playbackUrl(id: String) = api.getPlaybackUrl(id)

    suspend fun deleteRecording(id: String) {
        api.deleteRecording(id)
        // The local entry is removed only after the server delete returns without throwing.
        _recordings.value = _recordings.value.filterNot { it.id == id }
    }

    suspend fun setSlowMode(slug: String, seconds: Int) {
        api.setSlowMode(slug, seconds)
    }

    suspend fun banUser(slug: String, userId: String, reason: String) {
        api.banUser(slug, userId, reason)
    }

    suspend fun unbanUser(slug: String, userId: String) {
        api.unbanUser(slug, userId)
    }

    fun openChannel(slug: String) {
        // Cancelling the old job and bumping the generation together keep a slower load for a
        // previous slug from overwriting this one.
        channelJob?.cancel()
        val generation = ++channelGeneration
        channelJob = scope.launch {
            try {
                val channel = api.getChannel(slug)
                // A load that finished after another open or close stops here without touching
                // state.
                if (generation != channelGeneration) return@launch
                _current.value = channel
                _isLive.value = channel.isLive
                _viewers.value = channel.viewers
                // Only the 50 newest history messages are kept; Chat events later grow the list up
                // to 100.
                _chat.value = api.getChatHistory(slug).takeLast(50)
                _notice.value = null
                // An offline channel clears any URL left from an earlier channel instead of
                // fetching stream info.
                if (!channel.isLive) {
                    _streamUrl.value = null
                    streamUrlExpiresAt = 0L
                } else {
                    applyStream(api.getStreamInfo(slug))
                }
                // runCatching also swallows cancellation, so the generation is checked again
                // before opening a socket for a channel closed or replaced meanwhile.
                runCatching { loadRecordings(slug) }
                if (generation != channelGeneration) return@launch
                connectSocket(slug)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Errors from an outdated load are dropped so they cannot post ConnectionLost over
                // the newer channel.
                if (generation == channelGeneration) {
                    _notice.value = LiveNotice.ConnectionLost
                }
            }
        }
    }

    fun closeChannel() {
        // Bumped first so any in-flight openChannel, Started or refreshStreamUrl result sees a
        // stale generation and is discarded.
        channelGeneration++
        channelJob?.cancel()
        channelJob = null
        // Cleared before the socket closes, so a channel closed on purpose posts no ConnectionLost.
        _isLive.value = false
        socket?.close()
        socket = null
        activeSlug = null
        _connected.value = false
        _current.value = null
        _streamUrl.value = null
        streamUrlExpiresAt = 0L
        // _notice and _viewers keep their values; the next successful openChannel resets both.
        _chat.value = emptyList()
        _recordings.value = emptyList()
    }

    private fun connectSocket(slug: String) {
        // The earlier socket is closed before a new one is created and connected, so only the
        // newest is kept.
        socket?.close()
        activeSlug = slug
        socket = socketFactory().also { it.connect() }
    }

    fun handleEvent(event: LiveEvent) {
        val current = activeSlug ?: return
        // Used as an expression with no else branch, so every LiveEvent type must be listed; a new
        // type needs a branch here.
        val eventSlug = when (event) {
            is LiveEvent.Started -> event.slug
            is LiveEvent.Ended -> event.slug
            is LiveEvent.Viewers -> event.slug
            is LiveEvent.Chat -> event.slug
            is LiveEvent.ChatHistory -> event.slug
            is LiveEvent.ChatDelete -> event.slug
            is LiveEvent.StreamReplaced -> event.slug
            is LiveEvent.KeyReset -> event.slug
            is LiveEvent.ModAction -> event.slug
        }
        // A blank slug counts as the active channel; with channel a open, an event for b is
        // dropped.
        if (eventSlug.isNotBlank() && eventSlug != current) return

        // Chat keeps the newest 100, so a 101st message drops the oldest; ChatHistory replaces the
        // list with its last 50.
        when (event) {
            is LiveEvent.Started -> {
                _isLive.value = true
                // The slug and generation are captured so stream info applies only if the same
                // channel is still open; a failed fetch changes nothing.
                val generation = channelGeneration
                scope.launch {
                    runCatching { api.getStreamInfo(current) }
                        .onSuccess {
                            if (activeSlug == current && channelGeneration == generation) {
                                applyStream(it)
                            }
                        }
                }
            }
            is LiveEvent.Ended -> {
                // The socket and chat stay as they are, so the viewer remains in the channel after
                // the stream ends.
                _isLive.value = false
                _streamUrl.value = null
                streamUrlExpiresAt = 0L
                _notice.value = LiveNotice.StreamEnded
            }
            is LiveEvent.Viewers -> _viewers.value = event.count
            is LiveEvent.Chat -> _chat.value = (_chat.value + event.message).takeLast(100)
            is LiveEvent.ChatHistory -> _chat.value = event.messages.takeLast(50)
            is LiveEvent.ChatDelete ->
                _chat.value = _chat.value.filterNot { it.id == event.messageId }
            is LiveEvent.StreamReplaced -> _notice.value = LiveNotice.StreamReplaced
            is LiveEvent.KeyReset -> _notice.value = LiveNotice.KeyReset
            is LiveEvent.ModAction -> _notice.value = LiveNotice.Moderation(event.reason)
        }
    }

    fun setConnected(value: Boolean) {
        _connected.value = value
        // Reconnecting clears only a ConnectionLost notice; a drop while the channel is offline
        // posts nothing.
        if (value) {
            if (_notice.value == LiveNotice.ConnectionLost) _notice.value = null
        } else if (_isLive.value) {
            _notice.value = LiveNotice.ConnectionLost
        }
    }

    fun sendChat(text: String) {
        // No-op without an active channel; failures are swallowed and the local chat list is not
        // changed here.
        val slug = activeSlug ?: return
        scope.launch { runCatching { api.sendChat(slug, text) } }
    }

    fun deleteChat(messageId: String) {
        val slug = activeSlug ?: return
        // The local list changes only through a ChatDelete event in handleEvent.
        scope.launch { runCatching { api.deleteChat(slug, messageId) } }
    }

    fun toggleFollow(channel: LiveChannel) {
        scope.launch {
            runCatching {
                // The new state comes from the passed channel, not the stored lists, and the lists
                // change only after setFollow returns without throwing.
                val nextFollowing = !channel.isFollowing
                api.setFollow(channel.slug, nextFollowing)
                _current.value = _current.value
                    ?.let { if (it.slug == channel.slug) it.copy(isFollowing = nextFollowing) else it }
                _channels.value = _channels.value
                    .map { if (it.slug == channel.slug) it.copy(isFollowing = nextFollowing) else it }
                if (nextFollowing) {
                    // Any existing entry is removed before adding, so the slug never appears
                    // twice, then the list is re-sorted live first.
                    _following.value = (_following.value.filterNot { it.slug == channel.slug } +
                        channel.copy(isFollowing = true)).sortedLiveFirst()
                } else {
                    _following.value = _following.value.filterNot { it.slug == channel.slug }
                }
            }
        }
    }

    fun report(slug: String, reason: String, description: String) {
        scope.launch { runCatching { api.report(slug, reason, description) } }
    }

    fun refreshStreamUrl() {
        // Does nothing without an active channel; the captured slug and generation drop a result
        // that arrives after a switch or close.
        val slug = activeSlug ?: return
        val generation = channelGeneration
        scope.launch {
            runCatching { api.getStreamInfo(slug) }
                .onSuccess {
                    if (activeSlug == slug && channelGeneration == generation) {
                        applyStream(it)
                    }
                }
        }
    }

    private fun applyStream(info: StreamUrl) {
        _streamUrl.value = info.url
        streamUrlExpiresAt = info.expiresAt
    }
}
