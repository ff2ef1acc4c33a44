/*
 * Downstream MQTT packets that MqttParser.decode builds from each complete frame, one subtype per
 * recognised control type.
 */
package com.evvano.keepalive.core

/**
 * MQTT 下行报文。
 */
sealed class MqttPacket {
    /** CONNACK。returnCode=0 为成功。 */
    data class ConnAck(val sessionPresent: Boolean, val returnCode: Int) : MqttPacket()
    data class SubAck(val packetId: Int, val codes: List<Int>) : MqttPacket()
    data class PubAck(val packetId: Int) : MqttPacket()
    object PingResp : MqttPacket()
    /**
     * Not a data class, so equality is by identity; packetId is 0 for QoS 0.
     */
    class Publish(
        val topic: String,
        val payload: ByteArray,
        val qos: Int,
        val packetId: Int,
    ) : MqttPacket()

    /** 解析不认识的类型（保留类型码，忽略即可）。 */
    data class Other(val type: Int) : MqttPacket()
}
