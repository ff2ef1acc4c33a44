/*
 * Adapts an OkHttp WebSocket to Transport: connect opens the socket with the mqtt subprotocol and
 * passes every binary or text frame to the listener as bytes. onClosing, onClosed and onFailure
 * all go through report, so the listener hears at most one close reason. close sets closedByUs
 * first, which silences every later callback.
 */
package com.evvano.keepalive.core

import java.util.concurrent.TimeUnit

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * MQTT over WebSocket（Sec-WebSocket-Protocol: mqtt）。
 * 报文作为二进制帧发送。
 */
class WsTransport(private val url: String, private val connectTimeoutMs: Long) : Transport {

    /**
     * Null before connect and after close, so send then returns false.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closedByUs = false
    @Volatile private var reported = false

    override fun connect(listener: Transport.Listener) {
        // Derives a client from the shared Http.client that differs only in its connect timeout.
        val client = Http.client.newBuilder().connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS).build()
        val req = Request.Builder().url(url).header("Sec-WebSocket-Protocol", "mqtt").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!closedByUs) listener.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!closedByUs) listener.onBytes(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames are turned into UTF-8 bytes so the listener has a single byte path.
                if (!closedByUs) listener.onBytes(text.toByteArray(Charsets.UTF_8))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close frame with a normal close (1000).
                webSocket.close(1000, null)
                report(listener, "服务器关闭连接（$code）")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                report(listener, "连接已关闭（$code）")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // 有 HTTP 响应时报告握手状态码，否则报告异常描述
                val code = response?.code
                // A handshake rejected with HTTP 401, for example, yields the reason with 401 in
                // it.
                val reason = if (code != null) "实时通道握手失败（$code）" else Errors.friendly(t)
                report(listener, reason)
            }
        })
    }

    // 关闭原因只报告一次；主动关闭后不再报告
    private fun report(listener: Transport.Listener, reason: String) {
        if (closedByUs || reported) return
        reported = true
        listener.onClosed(reason)
    }

    /**
     * OkHttp returns false when the socket is closing or its outgoing queue is full.
     */
    override fun send(data: ByteArray): Boolean = ws?.send(data.toByteString()) ?: false

    override fun close() {
        // Set before ws is cleared, so callbacks that race with close see it and stay silent.
        closedByUs = true
        val s = ws
        ws = null
        // cancel drops the socket at once only when the close frame could not be queued; OkHttp itself
        // cancels a socket whose peer never answers the close frame.
        try { if (s?.close(1000, null) == false) s.cancel() } catch (_: Exception) {}
    }
}
