/*
 * Turns a failure into text to show. Timeouts, DNS, TLS, refused and network failures each map to
 * a fixed result. Any other message goes through Scrub.address.
 */
package com.evvano.keepalive.core

import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

object Errors {
    fun friendly(e: Throwable): String {
        if (e is SocketTimeoutException || e is TimeoutException) return ""
        val raw = e.message ?: e.javaClass.simpleName
        // The class name is prefixed so matching sees both type and message. SSLHandshakeException
        // hits the TLS branch even with a null message, and the first matching branch wins.
        val lower = "${e.javaClass.simpleName} $raw".lowercase()
        return when {
            e is UnknownHostException || lower.contains("unable to resolve") || lower.contains("no address associated") -> ""
            lower.contains("handshake") || lower.contains("certificate") || lower.contains("ssl") || lower.contains("tls") -> ""
            lower.contains("refused") -> ""
            lower.contains("unreachable") || lower.contains("network") || e is SocketException || e is EOFException -> ""
            else -> Scrub.address(raw)
        }
    }
}
