package com.evvano.keepalive.core

/**
 * 一次坐席会话的鉴权上下文。
 */
data class RealtimeSession(
    val apiBaseUrl: String,
    val token: String,
    val agentId: Long,
    val username: String,
    val agentName: String,
    val lineLabel: String? = null,
) {
    /** 是否与另一登录态为同一坐席（地址、token、坐席 ID 均相等）。 */
    fun sameLogin(o: RealtimeSession?): Boolean =
        o != null && o.apiBaseUrl == apiBaseUrl && o.token == token && o.agentId == agentId
}
