/*
 * Unit tests of RealtimeCore over a fake transport and a fake API, with an injectable clock. Each
 * Rig builds a core whose transport factory queues one FakeTransport per connection attempt and
 * records acks, events, unauthorized messages and status errors. Tests run the MQTT handshake by
 * reading uplink packets from the fake and feeding broker replies into its listener. They then
 * check heartbeats, reconnects, bootstrap failures, acks and credential renewal on wake. tearDown
 * shuts every rig down.
 */
package com.evvano.keepalive.core

import com.evvano.keepalive.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class RealtimeCoreTest {
    private val session = RealtimeSession("http://api", "t", 1, "u", "n")
    /**
     * A getter, so each access builds a new object and edits such as an empty password stay local
     * to one rig.
     */
    private val boot get() = JSONObject().put("brokerUrl", "tcp://broker:1883").put("clientId", "c1").put("password", "p")
        .put("topic", "ev").put("heartbeatTopic", "hb").put("heartbeatAckTopic", "ack").put("qos", 1)
    private val rigs = ArrayList<Rig>()

    @After fun tearDown() = rigs.forEach { it.core.shutdown() }

    class FakeTransport : Transport {
        lateinit var l: Transport.Listener
        val sent = LinkedBlockingQueue<ByteArray>()
        /**
         * The connection opens at once, on the calling thread.
         */
        override fun connect(listener: Transport.Listener) { l = listener; listener.onOpen() }
        override fun send(data: ByteArray): Boolean { sent.add(data); return true }
        override fun close() {}

        /** 取下一个指定类型的上行报文。 */
        fun next(type: Int): ByteArray {
            // Skips uplink packets until one whose high nibble matches the requested type arrives,
            // or fails after 5 s.
            while (true) {
                val b = sent.poll(5, TimeUnit.SECONDS) ?: error("未发出报文 $type")
                if ((b[0].toInt() shr 4) and 0x0f == type) return b
            }
        }

        fun push(topic: String, body: JSONObject, qos: Int = 0, id: Int = 0) =
            l.onBytes(MqttCodec.publish(topic, body.toString().toByteArray(), qos, id))
    }

    /**
     * A single 20 ms reconnect delay keeps retries fast. The clock defaults to real time but can
     * be advanced by a test.
     */
    inner class Rig(cfg: RtConfig = RtConfig(reconnectDelaysMs = listOf(20L)), val clock: AtomicLong = AtomicLong(System.currentTimeMillis()),
                    bootstrap: () -> JSONObject = { boot }) {
        val transports = LinkedBlockingQueue<FakeTransport>()
        val acks = CopyOnWriteArrayList<List<Long>>()
        val events = CopyOnWriteArrayList<Pair<String, Boolean>>()
        val unauthorized = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<String>()
        val core = RealtimeCore(object : RealtimeApi {
            override fun bootstrap(session: RealtimeSession) = bootstrap()
            override fun batchAck(session: RealtimeSession, ids: List<Long>) { acks.add(ids) }
        }, object : RealtimeListener {
            override fun onEvent(type: String, data: String, acked: Boolean) { events.add(type to acked) }
            override fun onLog(log: RtLog) {}
            override fun onStatus(status: RtStatus, stats: RtStats) { status.error?.let { errors.add(it) } }
            override fun onUnauthorized(message: String) { unauthorized.add(message) }
        }, cfg, { _, _ -> FakeTransport().also { transports.add(it) } }, { clock.get() })

        init { rigs.add(this); core.start(session) }

        fun transport() = transports.poll(5, TimeUnit.SECONDS) ?: error("未建立传输")

        /** 走完 CONNECT / CONNACK / SUBSCRIBE / SUBACK，返回传输与首个心跳的 requestId。 */
        fun connect(t: FakeTransport = transport()): Pair<FakeTransport, String> {
            t.next(MqttCodec.CONNECT)
            // A CONNACK with return code 0 accepts the connection.
            t.l.onBytes(byteArrayOf(0x20, 2, 0, 0))
            val sub = t.next(MqttCodec.SUBSCRIBE)
            // The SUBACK echoes the packet id from bytes 2–3 of the SUBSCRIBE and grants QoS 1.
            t.l.onBytes(byteArrayOf(0x90.toByte(), 4, sub[2], sub[3], 1, 0))
            // The first publish after subscribing must be the heartbeat on "hb"; its requestId is
            // returned for matching acks.
            val hb = MqttParser().feed(t.next(MqttCodec.PUBLISH)).single() as MqttPacket.Publish
            assertEquals("hb", hb.topic)
            return t to JSONObject(String(hb.payload)).getString("requestId")
        }
    }

    @Test
    fun heartbeatAckCountsOnlyForTheRequestInFlight() {
        val r = Rig()
        val (t, rid) = r.connect()
        waitUntil { r.core.status.phase == Phase.connected }
        t.push("ack", JSONObject().put("requestId", "other"))
        Thread.sleep(200)
        // An ack for a different requestId leaves rttMs unset, even after 200 ms.
        assertNull(r.core.status.rttMs)
        t.push("ack", JSONObject().put("requestId", rid))
        waitUntil { r.core.status.rttMs != null }
        assertTrue(r.core.stats.lastAckAt != null)
    }

    @Test
    fun missingHeartbeatAckDropsTheLinkAndReconnects() {
        val r = Rig(RtConfig(ackTimeoutMs = 100, reconnectDelaysMs = listOf(20L)))
        r.connect()
        // With a 100 ms ack timeout and no ack, one heartbeat timeout is counted and the link
        // drops.
        waitUntil { r.core.stats.heartbeatTimeouts == 1 }
        // The reconnect uses a new transport, which must complete the full handshake again.
        r.connect()
        waitUntil { r.core.status.phase == Phase.connected }
    }

    @Test
    fun failedBootstrapBacksOffAndUnauthorizedStops() {
        val calls = AtomicInteger()
        val r = Rig(bootstrap = { if (calls.incrementAndGet() <= 2) throw IOException("boom") else boot })
        r.connect()
        waitUntil { r.core.status.phase == Phase.connected }
        // The first two bootstraps fail, so two reconnects happen before success, and the error is
        // cleared once connected.
        assertEquals(2, r.core.stats.reconnects)
        assertNull(r.core.status.error)

        val u = Rig(bootstrap = { throw UnauthorizedException("过期") })
        waitUntil { u.unauthorized == listOf("过期") }
        assertEquals(Phase.stopped, u.core.status.phase)
        // An unauthorized bootstrap stops the core without opening any transport.
        assertNull(u.transports.poll(100, TimeUnit.MILLISECONDS))
    }

    @Test
    fun refusedConnackFailedSubscribeAndIncompleteBootstrapFailTheAttempt() {
        val r = Rig()
        val t = r.transport()
        t.next(MqttCodec.CONNECT)
        // CONNACK return code 5 fails the attempt with a notAuthorized error, and a new transport
        // follows.
        t.l.onBytes(byteArrayOf(0x20, 2, 0, 5))
        waitUntil { r.errors.any { "notAuthorized" in it } }
        val t2 = r.transport()
        t2.next(MqttCodec.CONNECT)
        t2.l.onBytes(byteArrayOf(0x20, 2, 0, 0))
        val sub = t2.next(MqttCodec.SUBSCRIBE)
        // A 0x80 return code in the SUBACK fails the attempt.
        t2.l.onBytes(byteArrayOf(0x90.toByte(), 4, sub[2], sub[3], 1, 0x80.toByte()))
        waitUntil { "订阅失败" in r.errors }

        // An empty password makes the bootstrap incomplete.
        val bad = Rig(bootstrap = { boot.put("password", "") })
        waitUntil { "MQTT连接参数不完整" in bad.errors }
    }

    @Test
    fun siteMessagesAreAckedOnceInABatch() {
        val r = Rig()
        val (t, _) = r.connect()
        val msg = JSONObject().put("type", "message").put("data", JSONObject().put("id", 5))
        t.push("ev", msg, qos = 1, id = 9)
        // A QoS 1 publish with id 9 is answered with PUBACK 0x40 2 0 9.
        assertEquals(listOf(0x40, 2, 0, 9), t.next(MqttCodec.PUBACK).map { it.toInt() })
        t.push("ev", msg)
        t.push("ev", JSONObject().put("type", "message").put("data", JSONObject().put("messageId", 6).put("senderType", 2)))
        waitUntil { r.events.size == 3 && r.acks.isNotEmpty() }
        // The duplicate of id 5 is still delivered as acked. The message with messageId 6 and
        // senderType 2 is delivered unacked.
        assertEquals(listOf("message" to true, "message" to true, "message" to false), r.events)
        Thread.sleep(400)
        // The wait of 400 ms checks that no later batch follows: id 5 is acked once and id 6
        // never.
        assertEquals(listOf(listOf(5L)), r.acks)
    }

    @Test
    fun switchingLoginDropsThePreviousLoginsPendingAcks() {
        // A 1000 ms flush delay keeps the acks for 4 and 5 pending when the login switches.
        val r = Rig(RtConfig(ackFlushDelayMs = 1_000, reconnectDelaysMs = listOf(20L)))
        fun msg(id: Int) = JSONObject().put("type", "message").put("data", JSONObject().put("id", id))
        val (t, _) = r.connect()
        t.push("ev", msg(4)); t.push("ev", msg(5))
        waitUntil { r.events.size == 2 }
        r.core.start(session.copy(token = "t2", agentId = 2))
        r.connect().first.push("ev", msg(5))
        waitUntil { r.events.size == 3 && r.acks.isNotEmpty() }
        assertEquals(listOf(true, true, true), r.events.map { it.second })
        // Only the new login's id 5 is acked; the previous login's pending ids are dropped.
        assertEquals(listOf(listOf(5L)), r.acks)
    }

    @Test
    fun wakePastRenewalReconnectsForNewCredentials() {
        val clock = AtomicLong(1_000_000)
        // The credentials expire 600000 ms after the bootstrap; the clock then moves ahead by
        // 3600000 ms, well past that point.
        val r = Rig(clock = clock, bootstrap = { boot.put("expiresAt", clock.get() + 600_000) })
        r.connect()
        waitUntil { r.core.status.phase == Phase.connected }
        clock.addAndGet(3_600_000)
        r.core.onWake("测试") {}
        // Waking past expiry must open a new transport and complete a fresh handshake.
        r.connect()
    }
}
