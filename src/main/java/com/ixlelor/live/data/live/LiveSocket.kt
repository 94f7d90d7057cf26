package com.ixlelor.live.data.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The realtime WebSocket connection: text frames are parsed into [LiveEvent]s, and dropped
 * connections are retried following [ReconnectPolicy]. Callbacks from a replaced socket are ignored.
 */
class LiveSocket(
    private val baseUrl: String = "https://live-server.example",
    private val tokenProvider: () -> String? = { null },
    private val onEvent: (LiveEvent) -> Unit = { },
    private val onConnectionChange: (Boolean) -> Unit = { },
    private val client: OkHttpClient = OkHttpClient(),
    /**
     * Invoked once when a handshake is rejected with 401. `failedToken` is the token that handshake
     * used. Return `true` if the credential was refreshed (the socket then reconnects immediately,
     * without waiting for [ReconnectPolicy]). Return `false` to fall back to the normal disconnect
     * handling.
     */
    private val onAuthFailure: suspend (failedToken: String?) -> Boolean = { false },
) {
    // SupervisorJob keeps one failed retry or auth job from cancelling the others in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: WebSocket? = null
    private var retryJob: Job? = null
    private var attemptsMade = 0
    private var closedByUser = false
    private var authRetries = 0
    private var authJob: Job? = null

    val isConnected: Boolean get() = socket != null

    fun connect() {
        closedByUser = false
        retryJob?.cancel()
        retryJob = null
        attemptsMade = 0
        authRetries = 0
        openSocket()
    }

    @Synchronized
    private fun openSocket() {
        // This no-op guard stops a late retry or auth job from opening a second socket or
        // reopening after close().
        if (socket != null || closedByUser) return
        val wsUrl = baseUrl.trimEnd('/')
            .replace("https://", "wss://")
            .replace("http://", "ws://") + "/ws"
        // Read once per handshake: both the bearer header and the 401 handler use this value.
        val handshakeToken = tokenProvider()
        val request = Request.Builder().url(wsUrl).apply {
            handshakeToken?.let { header("Authorization", "Bearer $it") }
        }.build()

        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!isCurrent(webSocket)) return
                // A successful open restarts backoff at the first delay and allows another 401
                // refresh.
                attemptsMade = 0
                authRetries = 0
                onConnectionChange(true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!isCurrent(webSocket)) return // a superseded socket may not deliver events
                parseLiveEvent(text)?.let(onEvent)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                handleDisconnect(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A handshake rejected with 401 gets one chance to refresh the credential and
                // reconnect at once.
                if (response?.code == 401 && !closedByUser && isCurrent(webSocket) &&
                    authRetries < 1
                ) {
                    // Only one refresh is allowed per connect() or successful open; a second 401
                    // falls through to handleDisconnect.
                    authRetries++
                    authJob?.cancel()
                    authJob = scope.launch {
                        // Checked again inside the job, since close() or a newer socket may have
                        // come first.
                        if (closedByUser || !isCurrent(webSocket)) {
                            handleDisconnect(webSocket)
                            return@launch
                        }
                        if (onAuthFailure(handshakeToken)) {
                            // Clearing socket directly lets openSocket's guard pass without
                            // reporting a disconnect.
                            if (isCurrent(webSocket)) socket = null
                            attemptsMade = 0
                            openSocket()
                        } else {
                            handleDisconnect(webSocket)
                        }
                    }
                    return
                }
                handleDisconnect(webSocket)
            }
        })
    }

    // A replaced socket's close/failure must not tear down its successor's state. Synchronized with
    // openSocket, so a callback that comes before newWebSocket returns waits until socket is set.
    @Synchronized
    private fun isCurrent(webSocket: WebSocket) = webSocket === socket

    private fun handleDisconnect(webSocket: WebSocket) {
        if (!isCurrent(webSocket)) return
        socket = null
        onConnectionChange(false)
        if (closedByUser || !ReconnectPolicy.shouldRetry(attemptsMade)) return
        // The delay uses the count before incrementing, so the first retry waits delayMs(0).
        val attempt = attemptsMade++
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(ReconnectPolicy.delayMs(attempt))
            if (!closedByUser) openSocket()
        }
    }

    fun close() {
        // Set first so running retry or auth jobs see it and openSocket refuses.
        closedByUser = true
        retryJob?.cancel()
        retryJob = null
        authJob?.cancel()
        authJob = null
        socket?.close(1000, "")
        // Once cleared, this socket's own onClosed fails isCurrent and is ignored.
        socket = null
        onConnectionChange(false)
    }
}
