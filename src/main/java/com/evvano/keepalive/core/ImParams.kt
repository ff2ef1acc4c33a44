/*
 * Holds the socket URL, API base and current token pair.
 */
package com.evvano.keepalive.core

data class ImParams(val wsUrl: String, val apiBase: String, val accessToken: String, val refreshToken: String)
