/*
 * Stores the RT, KF and IM sessions and the IM notify settings under separate keys in one private
 * SharedPreferences file. Each save writes only its own key, and a null value removes it. Each
 * load rebuilds the object with optString/optLong, so missing fields become empty strings or 0; a
 * missing key or unparsable JSON gives null. clear removes every key at once.
 */
package com.evvano.keepalive

import android.content.Context
import com.evvano.keepalive.core.ImParams
import com.evvano.keepalive.core.KfParams
import com.evvano.keepalive.core.RealtimeSession
import org.json.JSONObject

/** 会话持久化：新进程由 KfHub.init 读回实时、客服、小微信会话；传 null 即清除该项。 */
object SessionStore {
    private const val PREFS = "kf_keepalive_session"
    private const val RT = "rt"
    private const val KF = "kf"
    private const val IM = "im"
    private const val IM_NOTIFY = "imNotify"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun put(ctx: Context, key: String, value: String?) {
        val e = prefs(ctx).edit()
        // A null value removes the key instead of storing an empty string.
        if (value == null) e.remove(key) else e.putString(key, value)
        e.apply()
    }

    /**
     * Corrupt JSON reads as null, the same as an absent entry.
     */
    private fun json(ctx: Context, key: String): JSONObject? =
        prefs(ctx).getString(key, null)?.let { try { JSONObject(it) } catch (_: Exception) { null } }

    fun saveRealtime(ctx: Context, s: RealtimeSession?) = put(ctx, RT, s?.let {
        JSONObject().put("apiBaseUrl", it.apiBaseUrl).put("token", it.token).put("agentId", it.agentId)
            .put("username", it.username).put("agentName", it.agentName).put("lineLabel", it.lineLabel)
            .toString()
    })

    fun loadRealtime(ctx: Context): RealtimeSession? = json(ctx, RT)?.let {
        // lineLabel is checked with isNull so that a stored null stays null; optString alone would
        // return a string for it.
        RealtimeSession(it.optString("apiBaseUrl"), it.optString("token"), it.optLong("agentId"),
            it.optString("username"), it.optString("agentName"),
            if (it.isNull("lineLabel")) null else it.optString("lineLabel"))
    }

    fun saveKf(ctx: Context, p: KfParams?) = put(ctx, KF, p?.let {
        JSONObject().put("url", it.url).put("username", it.username).put("token", it.token)
            .put("conversationId", it.conversationId).toString()
    })

    fun loadKf(ctx: Context): KfParams? = json(ctx, KF)?.let {
        KfParams(it.optString("url"), it.optString("username"), it.optString("token"), it.optString("conversationId"))
    }

    /** [notify] 为 null 时不动已存的提醒设置。 */
    fun saveIm(ctx: Context, p: ImParams?, notify: String?) {
        // A null p removes only the IM entry. The notify setting changes only when notify is
        // non-null.
        put(ctx, IM, p?.let {
            JSONObject().put("wsUrl", it.wsUrl).put("apiBase", it.apiBase)
                .put("accessToken", it.accessToken).put("refreshToken", it.refreshToken).toString()
        })
        if (notify != null) saveImNotify(ctx, notify)
    }

    fun loadIm(ctx: Context): ImParams? = json(ctx, IM)?.let {
        ImParams(it.optString("wsUrl"), it.optString("apiBase"), it.optString("accessToken"), it.optString("refreshToken"))
    }

    fun saveImNotify(ctx: Context, notify: String?) = put(ctx, IM_NOTIFY, notify)

    fun loadImNotify(ctx: Context): String? = prefs(ctx).getString(IM_NOTIFY, null)

    /** 登出：全部清除。 */
    fun clear(ctx: Context) {
        // This also removes IM_NOTIFY, which saveIm(null, null) would keep.
        prefs(ctx).edit().clear().apply()
    }
}
