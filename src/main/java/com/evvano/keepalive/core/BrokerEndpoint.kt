/*
 * Parses a broker URI into host, port, transport flags and the connect string. The scheme selects
 * WebSocket and TLS.
 */
package com.evvano.keepalive.core

import java.net.URI

data class BrokerEndpoint(
    val url: String,
    val host: String,
    val port: Int,
    val websocket: Boolean,
    val tls: Boolean,
) {
    companion object {
        fun parse(raw: String): BrokerEndpoint {
            val uri = URI(raw.trim())
            val scheme = (uri.scheme ?: "").lowercase()
            val websocket = scheme == "ws" || scheme == "wss"
            val tls = scheme == "wss" || scheme == "ssl" || scheme == "mqtts" || scheme == "tls"
            // A URI without a host, such as a bare "host:1883", fails here.
            val host = uri.host ?: throw IllegalArgumentException("")
            val port = when {
                uri.port > 0 -> uri.port
                websocket && tls -> 443
                websocket -> 80
                tls -> 8883
                else -> 1883
            }
            val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: ""
            val url = when {
                websocket -> "${scheme}://${host}${if (uri.port > 0) ":${uri.port}" else ""}$path"
                else -> "$host:$port"
            }
            return BrokerEndpoint(url, host, port, websocket, tls)
        }
    }
}
