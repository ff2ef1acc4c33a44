/*
 * Plain JUnit tests of core rules that run without an Android runtime. They cover MQTT packet
 * parsing and encoding, broker URL parsing, the alert sound gate, config merging, reading JWT
 * expiry, and how the HTTP realtime API treats response envelopes and status codes. The HTTP test
 * runs a JDK HttpServer on a free loopback port, and the first path segment picks one canned
 * reply.
 */
package com.evvano.keepalive.core

import com.evvano.keepalive.KeepAliveConfig
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress

class CoreRulesTest {
    @Test
    fun mqttParserJoinsSplitPacketsAndRejectsBadLengths() {
        val p = MqttParser()
        val pub = MqttCodec.publish("t", ByteArray(316) { 7 }, qos = 1, packetId = 300)
        // Remaining length is 3 for topic "t", plus 2 for the packet id, plus 316 for the payload,
        // giving 321. That encodes as 0xC1 then 0x02, because 321 = 2×128 + 65. 0x32 is PUBLISH
        // with QoS 1.
        assertEquals(listOf(0x32, 0xC1, 0x02), pub.take(3).map { it.toInt() and 0xff })
        // The stream is a CONNACK (4 bytes), then the publish, then a PINGRESP.
        val stream = byteArrayOf(0x20, 2, 1, 0) + pub + byteArrayOf(0xD0.toByte(), 0)
        // The first 6 bytes hold the whole CONNACK and 2 bytes of the publish, so one packet comes
        // out and the rest is buffered.
        assertEquals(1, p.feed(stream.copyOfRange(0, 6)).size)
        assertTrue(p.feed(stream.copyOfRange(6, 100)).isEmpty())
        // The remaining bytes complete the publish and the PINGRESP.
        val rest = p.feed(stream.copyOfRange(100, stream.size))
        val got = rest[0] as MqttPacket.Publish
        assertEquals(listOf("t", 1, 300, 316), listOf(got.topic, got.qos, got.packetId, got.payload.size))
        assertEquals(MqttPacket.PingResp, rest[1])
        // A SUBACK for packet id 1 with return codes 0 and 0x80.
        assertEquals(MqttPacket.SubAck(1, listOf(0, 0x80)), MqttParser().feed(byteArrayOf(0x90.toByte(), 4, 0, 1, 0, 0x80.toByte())).single())

        // Five length bytes with the continuation bit set exceed the four-byte limit.
        assertThrows(IllegalStateException::class.java) { MqttParser().feed(byteArrayOf(0x30, -1, -1, -1, -1, 1)) }
        // Four length bytes encode 268435455; this is also expected to throw.
        assertThrows(IllegalStateException::class.java) { MqttParser().feed(byteArrayOf(0x30, -1, -1, -1, 0x7f)) }
        // The topic length of 9 runs past the 3-byte remaining length.
        assertThrows(IllegalStateException::class.java) { MqttParser().feed(byteArrayOf(0x30, 3, 0, 9, 0)) }
    }

    @Test
    fun mqttCodecFlagsAndClamps() {
        val c = MqttCodec.connect("id", "u", "p", 70_000)
        // Byte 9 holds the connect flags, after 2 header bytes, 6 bytes of protocol name and 1
        // level byte. 0xC2 sets username, password and clean session.
        assertEquals(0xC2, c[9].toInt() and 0xff)
        // A keep-alive of 70000 is clamped to 65535.
        assertEquals(listOf(0xff, 0xff), listOf(c[10], c[11]).map { it.toInt() and 0xff })
        val anon = MqttCodec.connect("id", null, null, 30, cleanSession = false)
        // With no credentials and cleanSession false, the flags byte is 0.
        assertEquals(0, anon[9].toInt())
        val sub = MqttCodec.subscribe(7, listOf("a" to 2))
        // A requested QoS of 2 is encoded as 1. The length of 6 covers the id (2 bytes), the topic
        // length and "a" (3 bytes), and the QoS byte.
        assertArrayEquals(byteArrayOf(0x82.toByte(), 6, 0, 7, 0, 1, 'a'.code.toByte(), 1), sub)
        // A 70000-character topic does not fit the 16-bit length prefix.
        assertThrows(IllegalArgumentException::class.java) { MqttCodec.publish("x".repeat(70_000), ByteArray(0)) }
    }

    @Test
    fun brokerEndpointSchemesAndDefaultPorts() {
        fun ep(u: String) = BrokerEndpoint.parse(u).let { listOf(it.url, it.port, it.websocket, it.tls) }
        assertEquals(listOf("ws://h/mqtt", 80, true, false), ep("ws://h/mqtt"))
        // The scheme is matched without regard to case, and surrounding spaces are trimmed.
        assertEquals(listOf("wss://h:8084/mqtt", 8084, true, true), ep(" WSS://h:8084/mqtt "))
        // TCP-style schemes reduce to host:port. Default ports are 8883 for mqtts and ssl, 1883
        // for tcp, 80 for ws and 443 for wss.
        assertEquals(listOf("h:8883", 8883, false, true), ep("mqtts://h"))
        assertEquals(listOf("h:8883", 8883, false, true), ep("ssl://h"))
        assertEquals(listOf("h:1883", 1883, false, false), ep("tcp://h"))
        assertEquals(443, BrokerEndpoint.parse("wss://h").port)
        // A URL with no host throws.
        assertThrows(IllegalArgumentException::class.java) { BrokerEndpoint.parse("tcp:///x") }
    }

    @Test
    fun alertSoundGateCoalescesRepeatsAndDefersLowerPriority() {
        val g = AlertSoundGate()
        assertTrue(g.acquire("diaodan", 3, 0))
        // The same key repeated 1000 ms later is refused.
        assertEquals(false, g.acquire("diaodan", 3, 1000))
        assertEquals(3740L, g.delayFor(1, 0))
        // A lower-priority sound arriving 100 ms later is refused, while priority 4 passes.
        assertEquals(false, g.acquire("order_knock", 1, 100))
        assertTrue(g.acquire("message_new", 4, 100))
        // The same key passes again at 4000 ms.
        assertTrue(g.acquire("diaodan", 3, 4000))
    }

    @Test
    fun keepAliveConfigMergeKeepsWhatIsMissingOrMistyped() {
        val c = KeepAliveConfig().merge(mapOf("wakeIntervalSec" to 90.7, "wifiLock" to "yes", "alarmMode" to "clock", "title" to null))
        // 90.7 is truncated to 90. The string "yes" is ignored for a boolean, and a null title
        // keeps the default.
        assertEquals(90, c.wakeIntervalSec)
        assertEquals(false, c.wifiLock)
        assertEquals("clock", c.alarmMode)
        assertEquals(KeepAliveConfig().title, c.title)
        assertEquals(600, c.merge(mapOf("wakeIntervalSec" to 600L)).wakeIntervalSec)
        // toMap followed by merge reproduces the same config.
        assertEquals(c, KeepAliveConfig().merge(c.toMap()))
    }

    @Test
    fun jwtExpiryIsReadFromThePayload() {
        // Decodes base64url without padding.
        assertArrayEquals("Man".toByteArray(), ImSocketCore.b64url("TWFu"))
        fun jwt(payload: String) = "h." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"
        // exp is in seconds and is returned in milliseconds.
        assertEquals(1_700_000_000_000L, ImSocketCore.jwtExpireAtMs(jwt("""{"exp":1700000000}""")))
        assertNull(ImSocketCore.jwtExpireAtMs(jwt("""{"sub":"x"}""")))
        assertNull(ImSocketCore.jwtExpireAtMs("not-a-jwt"))
    }

    @Test
    fun httpRealtimeApiEnvelopeAndStatusRules() {
        val replies = mapOf(
            "env" to (200 to """{"code":200,"data":{"a":1}}"""), "bare" to (200 to """{"a":2}"""),
            "s401" to (401 to "{}"), "s503" to (503 to "{}"), "biz401" to (200 to """{"code":401,"msg":"x"}"""),
            "biz" to (200 to """{"code":1001,"msg":"坏了"}"""), "junk" to (200 to "<html>"))
        var requests = 0
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                requests++
                val (code, body) = if ("//" in ex.requestURI.path) 404 to "{}" else replies.getValue(ex.requestURI.path.split('/')[1])
                ex.sendResponseHeaders(code, body.toByteArray().size.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        fun api(case: String) = RealtimeSession("http://127.0.0.1:${http.address.port}/$case", "t", 1, "u", "n")
        try {
            val a = HttpRealtimeApi()
            // The code/data envelope is unwrapped; a bare body is returned as it is.
            assertEquals(1, a.bootstrap(api("env")).getInt("a"))
            assertEquals(2, a.bootstrap(api("bare")).getInt("a"))
            assertEquals(1, a.bootstrap(api("env/")).getInt("a"))
            assertTrue(HttpImTokenApi().refresh("http://127.0.0.1:${http.address.port}/env/", "r") is ImTokenApi.Result.Ok)
            // Both an HTTP 401 and a body code of 401 raise UnauthorizedException.
            assertThrows(UnauthorizedException::class.java) { a.bootstrap(api("s401")) }
            assertThrows(UnauthorizedException::class.java) { a.bootstrap(api("biz401")) }
            // HTTP 503 and a non-JSON body both map to code 500; a body code such as 1001 is kept.
            assertEquals(500, assertThrows(ApiException::class.java) { a.bootstrap(api("s503")) }.code)
            assertEquals(1001, assertThrows(ApiException::class.java) { a.batchAck(api("biz"), listOf(1L)) }.code)
            assertEquals(500, assertThrows(ApiException::class.java) { a.bootstrap(api("junk")) }.code)
            // A non-HTTP scheme is rejected before any request is sent.
            assertThrows(IllegalArgumentException::class.java) { a.bootstrap(RealtimeSession("ftp://h", "t", 1, "u", "n")) }
            val before = requests
            a.batchAck(api("env"), emptyList())
            // An empty ack batch sends no request.
            assertEquals(before, requests)
        } finally {
            http.stop(0)
        }
    }
}
