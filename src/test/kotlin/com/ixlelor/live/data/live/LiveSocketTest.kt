package com.ixlelor.live.data.live

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LiveSocketTest {

    @Test
    fun aHandshakeThatFailsBeforeNewWebSocketReturnsIsReportedAndRetried() {
        // Nothing listens on this port any more, so the handshake is refused at once.
        val port = ServerSocket(0).use { it.localPort }
        // Returns only after the refusal has come, as on a busy device.
        val slowClient = object : OkHttpClient() {
            override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket =
                super.newWebSocket(request, listener).also { Thread.sleep(500) }
        }
        val changes = LinkedBlockingQueue<Boolean>()
        val socket = LiveSocket("http://127.0.0.1:$port", onConnectionChange = { changes.put(it) }, client = slowClient)
        socket.connect()
        assertEquals(false, changes.poll(5, TimeUnit.SECONDS))
        assertFalse(socket.isConnected)
        // The retry after ReconnectPolicy's first delay is refused too.
        assertEquals(false, changes.poll(5, TimeUnit.SECONDS))
        socket.close()
    }
}
