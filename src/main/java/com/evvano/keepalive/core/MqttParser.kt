/*
 * Buffers raw bytes across feed calls and cuts them into complete MQTT frames, decoding each into
 * an MqttPacket. feed appends input, walks frames by fixed header and remaining length, stops at
 * the first incomplete one, and keeps only the unconsumed tail in buf for the next call. reset
 * drops that tail.
 */
package com.evvano.keepalive.core

/**
 * MQTT 字节流解析器：累积 feed 进来的字节，尽量解析出完整报文并丢弃已消费部分。
 * 输入可跨次 feed 拆分；每次调用返回本次新解析出的报文。
 */
class MqttParser {
    private var buf = ByteArray(0)

    fun feed(data: ByteArray): List<MqttPacket> {
        // Copying on first fill keeps later changes to the caller's array out of buf.
        buf = if (buf.isEmpty()) data.copyOf() else buf + data
        val out = ArrayList<MqttPacket>(2)
        var pos = 0
        while (true) {
            val avail = buf.size - pos
            if (avail < 2) break
            val header = buf[pos].toInt() and 0xFF
            // 剩余长度：变长整数（7bit/字节，最多 4 字节）
            var mult = 1
            var remLen = 0
            var idx = pos + 1
            var lenBytes = 0
            var hasCont = false
            do {
                if (idx >= buf.size) break
                val b = buf[idx].toInt() and 0xFF
                // Little-endian base-128, for example bytes 0xC1 0x02 give 65 + 2*128 = 321.
                remLen += (b and 0x7f) * mult
                mult *= 128
                idx++
                lenBytes++
                hasCont = (b and 0x80) != 0
                if (hasCont && lenBytes >= 4) throw IllegalStateException("报文长度非法")
            } while (hasCont)
            // 不完整的长度编码 → 等待更多数据（丢弃前面已消费的部分）
            if (idx > buf.size || (idx == buf.size && hasCont)) break
            if (remLen > MqttCodec.MAX_PACKET) throw IllegalStateException("报文过大")
            if (buf.size - idx < remLen) break  // 体不完整 → 等待
            // A zero-length body, such as PINGRESP, decodes here at once.
            out.add(decode(header, buf, idx, remLen))
            pos = idx + remLen
        }
        // If decode or a length check throws, this line is skipped and buf keeps the whole
        // appended input, already consumed frames included.
        buf = if (pos >= buf.size) ByteArray(0) else buf.copyOfRange(pos, buf.size)
        return out
    }

    fun reset() { buf = ByteArray(0) }

    /**
     * Big-endian 16-bit read, for example bytes 0x01 0x02 give 258.
     */
    private fun u16(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun decode(header: Int, b: ByteArray, start: Int, len: Int): MqttPacket {
        // Packet type is the header's high nibble; the low nibble holds flags, read only for
        // PUBLISH QoS.
        return when (header shr 4) {
            MqttCodec.CONNACK -> {
                if (len < 2) throw IllegalStateException("CONNACK 非法")
                MqttPacket.ConnAck(
                    sessionPresent = ((b[start].toInt() and 0xFF) and 0x01) == 0x01,
                    returnCode = b[start + 1].toInt() and 0xFF,
                )
            }
            MqttCodec.SUBACK -> {
                if (len < 3) throw IllegalStateException("SUBACK 非法")
                val packetId = u16(b, start)
                val codes = (start + 2 until start + len).map { b[it].toInt() and 0xFF }
                MqttPacket.SubAck(packetId, codes)
            }
            // A PUBACK body shorter than 2 bytes yields packetId 0 instead of failing.
            MqttCodec.PUBACK -> MqttPacket.PubAck(if (len >= 2) u16(b, start) else 0)
            MqttCodec.PUBLISH -> {
                // QoS sits in header bits 1-2, for example 0x32 gives (0x32 shr 1) and 3 = 1.
                val qos = (header shr 1) and 0x03
                if (len < 2) throw IllegalStateException("PUBLISH 非法")
                val topicLen = u16(b, start)
                var p = start + 2
                if (p + topicLen > start + len) throw IllegalStateException("PUBLISH 主题非法")
                val topic = String(b, p, topicLen, Charsets.UTF_8)
                p += topicLen
                var packetId = 0
                if (qos > 0) {
                    if (p + 2 > start + len) throw IllegalStateException("PUBLISH 报文号非法")
                    packetId = u16(b, p)
                    p += 2
                }
                // Everything after topic and optional packet id is payload, possibly empty.
                val payload = b.copyOfRange(p, start + len)
                MqttPacket.Publish(topic, payload, qos, packetId)
            }
            MqttCodec.PINGRESP -> MqttPacket.PingResp
            else -> MqttPacket.Other(header shr 4)
        }
    }
}
