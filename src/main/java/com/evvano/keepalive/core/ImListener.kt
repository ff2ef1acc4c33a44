package com.evvano.keepalive.core

/**
 * Receives connection callbacks. The last three methods default to doing nothing.
 */
interface ImListener {
    fun onFrame(json: String)
    fun onState(connected: Boolean)
    fun onAuthLost(message: String) {}
    fun onTokens(accessToken: String, refreshToken: String) {}
    fun onLog(message: String) {}
}
