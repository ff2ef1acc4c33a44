/*
 * Opens a plain or TLS socket on a daemon thread, then reads on that same thread and passes each
 * chunk to the listener until end of stream, an error, or close(). The socket field is set only
 * after connect succeeds, so send() returns false before that. close() sets closedByUs, which ends
 * the read loop and suppresses the closing callback.
 */
package com.evvano.keepalive.core

import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 普通 TCP socket 或 TLS socket，直连 host:port；TLS 用系统默认信任。
 */
internal class TcpTransport(
    private val host: String,
    private val port: Int,
    private val tls: Boolean,
    private val connectTimeoutMs: Int,
) : Transport {

    @Volatile private var socket: Socket? = null
    @Volatile private var closedByUs = false
    @Volatile private var reported = false
    private val lock = Any()

    override fun connect(listener: Transport.Listener) {
        val t = Thread({
            try {
                val s: Socket = if (tls) {
                    (SSLSocketFactory.getDefault().createSocket() as SSLSocket).also { ss ->
                        val params = ss.sslParameters
                        // Setting HTTPS endpoint identification makes the TLS handshake check the
                        // server certificate against host.
                        params.endpointIdentificationAlgorithm = "HTTPS"
                        ss.sslParameters = params
                    }
                } else Socket()
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // close() may run during the blocking connect; this drops the new socket without
                // calling onOpen.
                if (closedByUs) { s.close(); return@Thread }
                socket = s
                listener.onOpen()
                val input = s.getInputStream()
                val buf = ByteArray(16 * 1024)
                while (!closedByUs) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // copyOf gives the listener its own array, since buf is reused by the next
                    // read.
                    if (n > 0) listener.onBytes(buf.copyOf(n))
                }
                report(listener, "连接已关闭")
            } catch (e: Exception) {
                report(listener, Errors.friendly(e))
            }
        }, "kf-tcp")
        t.isDaemon = true
        t.start()
    }

    // onClosed 每个实例至多回调一次；主动关闭（close）后不再回调。
    private fun report(listener: Transport.Listener, reason: String) {
        if (closedByUs || reported) return
        reported = true
        listener.onClosed(reason)
    }

    override fun send(data: ByteArray): Boolean {
        val s = socket ?: return false
        return try {
            // The lock keeps writes from different threads from interleaving their bytes on the
            // stream.
            synchronized(lock) { s.getOutputStream().write(data); s.getOutputStream().flush() }
            true
        } catch (e: Exception) { false }
    }

    override fun close() {
        closedByUs = true
        try { socket?.close() } catch (e: Exception) { }
        socket = null
    }
}
