/*
 * Runs four integration tests against local servers. The Kf core should measure heartbeat latency,
 * send a receipt for a pushed message, and stay stopped after its token is rejected. The realtime
 * core should complete a round trip when bootstrap points it at a WebSocket MQTT broker.
 * WsTransport.close() should deliver a queued frame before the normal close handshake. The Im core
 * should refresh an expired token before login, stop when the refresh is refused, and keep running
 * when the refresh endpoint cannot be reached. Most waits poll with waitUntil instead of sleeping
 * a fixed time.
 */
package com.evvano.keepalive.core

import com.evvano.keepalive.EXPIRED_JWT
import com.evvano.keepalive.Servers
import com.evvano.keepalive.waitUntil
import com.evvano.stubs.AppServers
import com.evvano.stubs.ServerSettings
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class SocketCoresTest {
    /**
     * This is a getter, so every use reads Servers.s at that moment instead of a value captured
     * when the test object is built.
     */
    private val s get() = Servers.s

    @Test
    fun kfMeasuresLatencyReceiptsMessagesAndStopsWhenRejected() {
        // This is a concurrent list, so the waitUntil lambda below can scan frames while the
        // listener may still be appending.
        val frames = CopyOnWriteArrayList<String>()
        val core = KfSocketCore(object : KfListener {
            override fun onState(connected: Boolean, latencyMs: Int?) {}
            override fun onFrame(json: String) { frames.add(json) }
        }, heartbeatMs = 100)
        // The 100 ms heartbeat given above lets a latency sample arrive well within the wait that
        // follows.
        core.start(KfParams(s.kfUrl, "u", "kf-a", "c"))
        waitUntil { core.connected && core.latencyMs != null }
        // The server pushes a cmd 2 frame carrying clientMsgId cm-1. The next wait passes only
        // once the server has recorded a receipt with that same id.
        s.pushKf("""{"cmd":2,"data":{"clientMsgId":"cm-1"}}""")
        waitUntil { "cm-1" in s.kfReceipts }
        // Restarting with token kf-bad should bring a rejection frame (cmd 10) and then leave the
        // core neither running nor connected.
        core.start(KfParams(s.kfUrl, "u", "kf-bad", "c"))
        waitUntil { frames.any { it.contains("\"cmd\":10") } }
        waitUntil { !core.isRunning && !core.connected }
        // A kick after rejection must not revive the connection: 300 ms later the core is still
        // disconnected.
        core.kick()
        Thread.sleep(300)
        assertFalse(core.connected)
        core.shutdown()
    }

    @Test
    fun realtimeConnectsOverMqttWebSocketWhenTheBrokerUrlIsWs() {
        val ws = AppServers(ServerSettings(httpPort = 0, wsPort = 0, mqttPort = 0, mqttWsPort = 0, broker = "ws")).start()
        val core = RealtimeCore(HttpRealtimeApi(), object : RealtimeListener {
            override fun onEvent(type: String, data: String, acked: Boolean) {}
            override fun onLog(log: RtLog) {}
            override fun onStatus(status: RtStatus, stats: RtStats) {}
            override fun onUnauthorized(message: String) {}
        })
        core.start(RealtimeSession(ws.apiBase, "rt-demo-token", 1, "u", "n"))
        // A recorded round-trip time is taken as proof that the MQTT-over-WebSocket connection
        // works end to end.
        waitUntil { core.status.rttMs != null }
        core.shutdown()
        ws.stop()
    }

    @Test
    fun wsTransportCloseLetsQueuedFramesAndTheCloseHandshakeThrough() {
        val got = LinkedBlockingQueue<String>()
        val started = CountDownLatch(1)
        // The server binds port 0 and records events in arrival order, so the two polls below also
        // check their order.
        val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onMessage(conn: WebSocket, message: String) {}
            override fun onMessage(conn: WebSocket, message: ByteBuffer) { got.add("bytes ${message.remaining()}") }
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) { got.add("close $code") }
            override fun onError(conn: WebSocket?, ex: Exception) {}
        }
        // The test waits for onStart so that server.port reports the bound port before the client
        // connects.
        server.start(); started.await(5, TimeUnit.SECONDS)
        val opened = CountDownLatch(1)
        val t = WsTransport("ws://127.0.0.1:${server.port}/mqtt", 5_000)
        t.connect(object : Transport.Listener {
            override fun onOpen() = opened.countDown()
            override fun onBytes(data: ByteArray) {}
            override fun onClosed(reason: String) {}
        })
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        // A 64 000-byte binary frame is queued and close() follows at once. The server must see
        // the full frame first and then a normal close with code 1000.
        assertTrue(t.send(ByteArray(64_000)))
        t.close()
        assertEquals("bytes 64000", got.poll(5, TimeUnit.SECONDS))
        assertEquals("close 1000", got.poll(5, TimeUnit.SECONDS))
        server.stop()
    }

    /**
     * Records only issued access tokens and auth-lost messages, in concurrent lists, because the
     * test thread reads them while callbacks arrive.
     */
    private class Im : ImListener {
        val tokens = CopyOnWriteArrayList<String>()
        val authLost = CopyOnWriteArrayList<String>()
        override fun onFrame(json: String) {}
        override fun onState(connected: Boolean) {}
        override fun onTokens(accessToken: String, refreshToken: String) { tokens.add(accessToken) }
        override fun onAuthLost(message: String) { authLost.add(message) }
    }

    @Test
    fun imRefreshesAnExpiringTokenBeforeLogin() {
        val ok = Im()
        val core = ImSocketCore(ok)
        // The core starts with an expired access token. It should call onTokens exactly once, with
        // a new token that also becomes currentParams.accessToken.
        core.start(ImParams(s.imUrl, s.imApiBase, EXPIRED_JWT, s.imRefreshToken))
        waitUntil { core.connected }
        assertEquals(core.currentParams?.accessToken, ok.tokens.single())
        assertNotEquals(EXPIRED_JWT, ok.tokens.single())

        val rejected = Im()
        val core2 = ImSocketCore(rejected)
        // The refresh token "unknown" is refused, which should raise onAuthLost and stop the core.
        core2.start(ImParams(s.imUrl, s.imApiBase, EXPIRED_JWT, "unknown"))
        waitUntil { rejected.authLost.isNotEmpty() }
        assertFalse(core2.isRunning)

        val offline = Im()
        val core3 = ImSocketCore(offline)
        // The refresh endpoint here is one that the test expects nothing to answer. An unreachable
        // refresh must not count as lost auth: after 1.5 s the core still runs, is disconnected,
        // and has reported neither tokens nor auth loss.
        core3.start(ImParams(s.imUrl, "http://127.0.0.1:1", EXPIRED_JWT, s.imRefreshToken))
        Thread.sleep(1500)
        assertTrue(core3.isRunning && !core3.connected && offline.authLost.isEmpty() && offline.tokens.isEmpty())
        listOf(core, core2, core3).forEach { it.shutdown() }
    }
}
