package com.evvano.keepalive.core

/**
 * 协议常量：保活 / 超时 / 退避 / 唤醒补救，均为固定默认值。
 *
 * - 没有任何 broker/topic/topicPrefix/token/业务 payload 硬编码；
 * - 保活 300s(5min) + 短退避（上限 10s）；
 * - 心跳：前台 20s / 后台 60s。
 */
data class RtConfig(
    // 心跳：前台 20s / 后台 60s
    val heartbeatForegroundMs: Long = 20_000,
    val heartbeatBackgroundMs: Long = 60_000,
    val ackTimeoutMs: Long = 7_000,
    val connectTimeoutMs: Long = 15_000,
    val subAckTimeoutMs: Long = 10_000,
    // 重连退避：1s → 2s → 5s → 10s，上限 10s
    val reconnectDelaysMs: List<Long> = listOf(1_000L, 2_000L, 5_000L, 10_000L),
    // MQTT 协议保活 300 秒（5 分钟）
    val keepAliveSec: Int = 300,
    // 超过该时长无任何入站收包 → 视为半开
    val staleAfterMs: Long = 32_000,
    // 启动恢复：5s 内刚连接且仍在连则不重建
    val freshConnectingMs: Long = 5_000,
    // 唤醒启发式阈值
    val wakeFreshMs: Long = 10_000,
    // 唤醒补救重连门槛
    val wakeMaxMs: Long = 12_000,
    // ack 续包：时间窗去抖
    val ackFlushDelayMs: Long = 300,
)
