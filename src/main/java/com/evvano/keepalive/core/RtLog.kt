package com.evvano.keepalive.core

/**
 * 运行诊断日志条目（含 bad 标志，供 UI 染色）。
 */
data class RtLog(val atMs: Long, val type: String, val message: String, val bad: Boolean)
