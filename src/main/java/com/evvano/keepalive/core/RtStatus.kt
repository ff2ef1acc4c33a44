package com.evvano.keepalive.core

/**
 * 对外只暴露脱敏状态。
 */
data class RtStatus(
    val phase: Phase,
    /** PINGRESP 往返时延（毫秒）；由心跳自然产生。 */
    val rttMs: Int?,
    /** 最近一次错误/断开的友好文案。 */
    val error: String?,
    /** 进入本阶段的时间（毫秒时间戳）。 */
    val sinceMs: Long,
)
