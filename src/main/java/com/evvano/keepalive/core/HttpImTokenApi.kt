/*
 * Renews IM tokens with a PUT to {apiBase}/refreshToken. The refresh token goes in a header and
 * the body is empty. The reply's JSON envelope becomes Ok, Rejected or NetError, and no exception
 * leaves refresh.
 */
package com.evvano.keepalive.core

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class HttpImTokenApi : ImTokenApi {
    private val client = Http.client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()

    override fun refresh(apiBase: String, refreshToken: String): ImTokenApi.Result {
        // A malformed apiBase makes url() throw, which is reported as NetError.
        val req = try {
            Request.Builder()
                .url("${apiBase.trimEnd('/')}/refreshToken")
                .header("refreshToken", refreshToken)
                .put(ByteArray(0).toRequestBody())
                .build()
        } catch (_: Exception) {
            return ImTokenApi.Result.NetError
        }
        return try {
            client.newCall(req).execute().use(::parseRefresh)
        } catch (_: Exception) {
            ImTokenApi.Result.NetError
        }
    }

    private fun parseRefresh(resp: Response): ImTokenApi.Result {
        val text = resp.body?.string().orEmpty()
        val json = try { JSONObject(text) } catch (_: Exception) { null }
        // Only the envelope's code is read, not the HTTP status. An unparseable body gives -1 and
        // ends as NetError.
        val code = json?.optInt("code", -1) ?: -1
        return when {
            // Ok needs code 200 and a data object. A 200 without data falls through to NetError.
            code == 200 && json?.optJSONObject("data") != null -> {
                val data = json.getJSONObject("data")
                ImTokenApi.Result.Ok(data.optString("accessToken"), data.optString("refreshToken"))
            }
            code == 401 || code == 400 -> ImTokenApi.Result.Rejected(json?.optString("message").orEmpty())
            else -> ImTokenApi.Result.NetError
        }
    }
}
