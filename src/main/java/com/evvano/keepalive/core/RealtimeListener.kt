package com.evvano.keepalive.core

/** 编排层向平台侧（服务/桥接）回调的事件。 */
interface RealtimeListener {
    /** 收到事件：type 为事件类型，data 为内容，acked=是否已确认。 */
    fun onEvent(type: String, data: String, acked: Boolean)

    /** 诊断日志。 */
    fun onLog(log: RtLog)

    /** 引擎状态变更（新状态及统计）。 */
    fun onStatus(status: RtStatus, stats: RtStats)

    /** 登录态失效，请平台侧退出登录。 */
    fun onUnauthorized(message: String)
}
