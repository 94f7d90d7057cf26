// Stand-in for the publishing part RootEncoder's RtmpCamera2 and RtmpDisplay share (the library is served by no
// registry here). Encoding and the RTMP push are a device and a server, so nothing is encoded or sent: it keeps the
// state the app reads and reports through ConnectChecker as the library does.
package com.pedro.library.base

import com.pedro.common.ConnectChecker

abstract class StandInPublisher(private val connectChecker: ConnectChecker) {
    var isStreaming = false
        private set
    var streamWidth = 0
        private set
    var streamHeight = 0
        private set
    var bitrate = 0
        private set

    /** The URL the running stream was started with; null when none runs. */
    var streamUrl: String? = null
        private set
    private var videoPrepared = false
    private var audioPrepared = false

    fun prepareVideo(width: Int, height: Int, bitrate: Int): Boolean {
        streamWidth = width
        streamHeight = height
        this.bitrate = bitrate
        videoPrepared = true
        return true
    }

    fun prepareAudio(): Boolean {
        audioPrepared = true
        return true
    }

    /** Succeeds only once video and audio are prepared and [url] is an rtmp:// or rtmps:// address. */
    fun startStream(url: String) {
        connectChecker.onConnectionStarted(url)
        if (!videoPrepared || !audioPrepared) {
            connectChecker.onConnectionFailed("encoders not prepared")
        } else if (!url.startsWith("rtmp://") && !url.startsWith("rtmps://")) {
            connectChecker.onConnectionFailed("unsupported endpoint: $url")
        } else {
            streamUrl = url
            isStreaming = true
            connectChecker.onConnectionSuccess()
        }
    }

    /** Ends the stream; the encoders must be prepared again before the next one. */
    fun stopStream() {
        val wasStreaming = isStreaming
        isStreaming = false
        streamUrl = null
        videoPrepared = false
        audioPrepared = false
        if (wasStreaming) connectChecker.onDisconnect()
    }
}
