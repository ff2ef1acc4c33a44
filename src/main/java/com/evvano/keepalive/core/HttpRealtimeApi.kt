/*
 * Calls the realtime backend with a Bearer token: a GET for the MQTT bootstrap settings and a POST
 * to acknowledge message ids. Both share one URL check and one reply parser, which returns the
 * data object or throws.
 */
package com.evvano.keepalive.core

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class HttpRealtimeApi : RealtimeApi {
    private val client = Http.client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    override fun bootstrap(session: RealtimeSession): JSONObject =
        call(Request.Builder().url(url(session, "/mqtt/bootstrap"))
            .header("Authorization", "Bearer " + session.token)
            .get()
            .build())

    override fun batchAck(session: RealtimeSession, ids: List<Long>) {
        // Sends no request for an empty list.
        if (ids.isEmpty()) return
        val body = JSONObject().put("messageIds", JSONArray(ids)).toString().toRequestBody(json)
        call(Request.Builder().url(url(session, "/message/batchAck"))
            .header("Authorization", "Bearer " + session.token)
            .post(body)
            .build())
    }

    private fun url(session: RealtimeSession, path: String): String {
        val base = session.apiBaseUrl.trim().trimEnd('/')
        require(Regex("^https?://[^\\s/]+(?:/\\S*)?$", RegexOption.IGNORE_CASE).matches(base)) { "" }
        return base + path
    }

    private fun call(req: Request): JSONObject =
        client.newCall(req).execute().use(::parse)

    /**
     * Checks run in order: HTTP 401 throws UnauthorizedException, 5xx throws ApiException, and a
     * non-JSON body throws ApiException(500).
     */
    private fun parse(resp: Response): JSONObject {
        if (resp.code == 401) throw UnauthorizedException("登录已过期或在其他设备登录")
        if (resp.code >= 500) throw ApiException(500, "服务暂时不可用")
        val root = try { JSONObject(resp.body?.string().orEmpty()) } catch (_: Exception) {
            throw ApiException(500, "")
        }
        // A 200 reply without an envelope is returned as is
        if (!root.has("code") && resp.code == 200) return root
        // A missing code counts as 500. Code 1 or 200 returns data, or an empty object if data is
        // absent.
        val code = root.optInt("code", 500)
        if (code == 1 || code == 200) return root.optJSONObject("data") ?: JSONObject()
        if (code == 401) throw UnauthorizedException(root.optString("msg", ""))
        throw ApiException(code, root.optString("msg", ""))
    }
}
