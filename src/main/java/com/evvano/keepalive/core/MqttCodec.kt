/*
 * Encodes a few MQTT 3.1.1 client packets into byte arrays. Each variable-size packet builds its
 * body in a ByteArrayOutputStream, and packet() then prepends the fixed header byte and the
 * remaining-length varint. Strings and the password go through writeBytes, which adds a two-byte
 * big-endian length and rejects fields over 65535 bytes. PUBACK, PINGREQ and DISCONNECT are fixed
 * byte arrays.
 */
package com.evvano.keepalive.core

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * MQTT 3.1.1 最小子集编码(纯 JVM)。
 * 支持 CONNECT(带 keepalive/clean session/用户密码认证)/ SUBSCRIBE /
 * PUBLISH(qos0/qos1)/ PUBACK / PINGREQ / DISCONNECT 的编码。
 */
object MqttCodec {
    const val CONNECT = 1
    const val CONNACK = 2
    const val PUBLISH = 3
    const val PUBACK = 4
    const val SUBSCRIBE = 8
    const val SUBACK = 9
    const val PINGREQ = 12
    const val PINGRESP = 13
    const val DISCONNECT = 14

    /** 单包上限 4MB。 */
    const val MAX_PACKET = 4_194_304

    fun connect(clientId: String, username: String?, password: String?, keepAliveSec: Int, cleanSession: Boolean = true): ByteArray {
        val vh = ByteArrayOutputStream()
        writeString(vh, "MQTT")
        vh.write(4) // 协议级别 3.1.1
        // 连接标志:bit1 clean session,bit7 用户名,bit6 密码
        var cf = if (cleanSession) 0x02 else 0x00
        // Fields follow in protocol order: client id, then username, then password, each present
        // only when its flag bit is set.
        if (username != null) cf = cf or 0x80
        if (password != null) cf = cf or 0x40
        vh.write(cf)
        // Example: 70000 is clamped to 65535 and written as 0xFF 0xFF.
        val ka = keepAliveSec.coerceIn(0, 0xffff)
        vh.write(ka shr 8); vh.write(ka and 0xff)
        writeString(vh, clientId)
        username?.let { writeString(vh, it) }
        password?.let { writeBytes(vh, it.toByteArray(Charsets.UTF_8)) }
        return packet(CONNECT shl 4, vh.toByteArray())
    }

    /** topics: topic → QoS(0/1),一包多主题。 */
    fun subscribe(packetId: Int, topics: List<Pair<String, Int>>): ByteArray {
        val vh = ByteArrayOutputStream()
        vh.write((packetId shr 8) and 0xff); vh.write(packetId and 0xff)
        // QoS is clamped to 0..1, so a request for 2 is sent as 1.
        topics.forEach { (t, q) -> writeString(vh, t); vh.write(q.coerceIn(0, 1)) }
        return packet((SUBSCRIBE shl 4) or 0x02, vh.toByteArray()) // 固定头保留位必须 0010
    }

    @Throws(IOException::class)
    fun publish(topic: String, payload: ByteArray, qos: Int = 0, packetId: Int = 0): ByteArray {
        val vh = ByteArrayOutputStream()
        writeString(vh, topic)
        // The packet id is written only for QoS 1, right after the topic.
        if (qos > 0) { vh.write((packetId shr 8) and 0xff); vh.write(packetId and 0xff) }
        vh.write(payload)
        val flags = (PUBLISH shl 4) or (qos.coerceIn(0, 1) shl 1)
        return packet(flags, vh.toByteArray())
    }

    /**
     * Fixed four-byte packet with remaining length 2, holding the big-endian packet id.
     */
    fun puback(packetId: Int) = byteArrayOf(
        (PUBACK shl 4).toByte(), 2, ((packetId shr 8) and 0xff).toByte(), (packetId and 0xff).toByte()
    )

    fun pingreq() = byteArrayOf((PINGREQ shl 4).toByte(), 0)
    fun disconnect() = byteArrayOf((DISCONNECT shl 4).toByte(), 0)

    private fun packet(header: Int, body: ByteArray): ByteArray {
        // Capacity leaves room for the header byte and up to four length bytes.
        val out = ByteArrayOutputStream(body.size + 5)
        out.write(header)
        var len = body.size
        // Example: a 321-byte body gives 321 % 128 = 65 with 2 left, so 0xC1 is written, then
        // 0x02.
        do { var b = len % 128; len /= 128; if (len > 0) b = b or 0x80; out.write(b) } while (len > 0)
        out.write(body)
        return out.toByteArray()
    }

    private fun writeString(out: ByteArrayOutputStream, s: String) = writeBytes(out, s.toByteArray(Charsets.UTF_8))

    private fun writeBytes(out: ByteArrayOutputStream, b: ByteArray) {
        require(b.size <= 0xffff) { "字段过长" }
        out.write(b.size shr 8); out.write(b.size and 0xff); out.write(b)
    }
}
