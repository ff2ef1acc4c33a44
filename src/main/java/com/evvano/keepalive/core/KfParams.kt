package com.evvano.keepalive.core

/** 连接参数：地址、用户名、token 与会话 id。 */
data class KfParams(
    val url: String,
    val username: String,
    val token: String,
    val conversationId: String
)
