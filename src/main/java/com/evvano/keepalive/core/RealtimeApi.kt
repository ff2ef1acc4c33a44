package com.evvano.keepalive.core

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * 与网络实现解耦的端上接口，便于单测注入。
 */
interface RealtimeApi {
    /** 批量回执。 */
    @Throws(ApiException::class, UnauthorizedException::class, IOException::class, JSONException::class)
    fun batchAck(session: RealtimeSession, ids: List<Long>)

    /** 拉取 bootstrap。 */
    @Throws(ApiException::class, UnauthorizedException::class, IOException::class)
    fun bootstrap(session: RealtimeSession): JSONObject?
}
