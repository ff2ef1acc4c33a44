package com.evvano.keepalive.core

/**
 * 运行统计（重连 / 心跳超时 / broker）。
 */
data class RtStats(
    val lastConnectedAt: Long?,
    val lastAckAt: Long?,
    val reconnects: Int,
    val heartbeatTimeouts: Int,
    val brokerHost: String?,
)
