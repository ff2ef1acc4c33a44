/*
 * Immutable keep-alive settings with defaults. merge builds a new instance from a loosely typed
 * map, toMap flattens it, and save/load keep it in SharedPreferences as one JSON string. load
 * parses that string and merges it onto the defaults, so the keys toMap writes and the keys merge
 * reads must match for a round trip.
 */
package com.evvano.keepalive

import android.content.Context
import org.json.JSONObject

/**
 * 保活配置（不可变）。ka.config 传来的键经 [merge] 生成新配置，并存入 SharedPreferences，
 * 新进程由 [load] 读回。
 */
data class KeepAliveConfig(
    /** 在线时前台通知的标题与正文。 */
    val title: String = "融通工作台",
    val content: String = "正在后台运行，及时接收消息",
    val silentAudio: Boolean = false,
    val wifiLock: Boolean = false,
    val permanentWakeLock: Boolean = false,
    val guardProcess: Boolean = false,
    val hideRecent: Boolean = false,
    val onePixel: Boolean = false,
    val alarmWake: Boolean = true,
    val wakeIntervalSec: Int = 300,
    /** "interval"（默认）或 "clock"，见 WakeAlarm。 */
    val alarmMode: String = "interval",
    val periodicJob: Boolean = true,
) {
    /** 取 [m] 中同名且类型正确的键，缺失或类型不对的保留原值。 */
    fun merge(m: Map<*, *>): KeepAliveConfig {
        // A present key with the wrong type, such as "title" to 5, counts as missing.
        fun str(k: String, old: String) = m[k] as? String ?: old
        fun bool(k: String, old: Boolean) = m[k] as? Boolean ?: old
        return KeepAliveConfig(
            title = str("title", title),
            content = str("content", content),
            silentAudio = bool("silentAudio", silentAudio),
            wifiLock = bool("wifiLock", wifiLock),
            permanentWakeLock = bool("permanentWakeLock", permanentWakeLock),
            guardProcess = bool("guardProcess", guardProcess),
            hideRecent = bool("hideRecent", hideRecent),
            onePixel = bool("onePixel", onePixel),
            alarmWake = bool("alarmWake", alarmWake),
            // Dart 的数字可能是 Int、Long 或 Double。
            wakeIntervalSec = (m["wakeIntervalSec"] as? Number)?.toInt() ?: wakeIntervalSec,
            alarmMode = str("alarmMode", alarmMode),
            periodicJob = bool("periodicJob", periodicJob),
        )
    }

    /**
     * The key names and value types here must match those read in merge, or saved values are lost
     * on load.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "title" to title,
        "content" to content,
        "silentAudio" to silentAudio,
        "wifiLock" to wifiLock,
        "permanentWakeLock" to permanentWakeLock,
        "guardProcess" to guardProcess,
        "hideRecent" to hideRecent,
        "onePixel" to onePixel,
        "alarmWake" to alarmWake,
        "wakeIntervalSec" to wakeIntervalSec,
        "alarmMode" to alarmMode,
        "periodicJob" to periodicJob,
    )

    companion object {
        private const val PREFS = "kf_keepalive_config"
        private const val KEY = "config"

        /** 读回已存配置；没有或损坏则为默认值。 */
        fun load(ctx: Context): KeepAliveConfig {
            // With nothing stored, load returns the defaults without touching JSON.
            val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                ?: return KeepAliveConfig()
            return try {
                val j = JSONObject(s)
                // Going through merge drops unknown keys and ill-typed values. Malformed JSON
                // falls back to the defaults.
                KeepAliveConfig().merge(j.keys().asSequence().associateWith { j.get(it) })
            } catch (_: Exception) { KeepAliveConfig() }
        }

        fun save(ctx: Context, cfg: KeepAliveConfig) {
            // apply() writes asynchronously, so the call returns before the write reaches disk.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, JSONObject(cfg.toMap()).toString()).apply()
        }
    }
}
