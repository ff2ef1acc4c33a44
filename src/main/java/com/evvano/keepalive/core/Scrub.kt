/*
 * Masks network addresses in a log string with three regex passes, each replacing its matches with
 * ***.
 */
package com.evvano.keepalive.core

// ===================== 日志脱敏 =====================

/**
 * 整串日志脱敏：把 URL / IP / host 换成 `***`，不保留任何前缀。
 */
internal object Scrub {
    private val reUrl = Regex("\\b[a-z][a-z0-9+.-]*://\\S+", RegexOption.IGNORE_CASE)
    private val reIp = Regex("\\[?\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b]?(?::\\d+)?")
    private val reHost = Regex(
        "\\b(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}\\b(?::\\d+)?",
        RegexOption.IGNORE_CASE,
    )

    fun address(s: String): String {
        var out = s
        out = reUrl.replace(out, "***")
        out = reIp.replace(out, "***")
        out = reHost.replace(out, "***")
        return out
    }

}
