package com.evvano.keepalive.core

/**
 * 连接事件监听，由调用方实现。
 */
interface KfListener {
    /** 连接状态变化，附带可选的延迟（毫秒）。 */
    fun onState(connected: Boolean, latencyMs: Int?)

    /** 诊断文本，默认忽略。 */
    fun onLog(message: String) {}

    /** 收到的一帧原始 JSON。 */
    fun onFrame(json: String)
}
