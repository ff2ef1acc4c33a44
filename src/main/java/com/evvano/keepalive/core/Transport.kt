/*
 * Defines the connection contract: connect starts the link and reports through the Listener, send
 * pushes bytes, and close tears the link down.
 */
package com.evvano.keepalive.core

// ===================== 传输层抽象：TCP / TLS =====================

interface Transport {
    fun connect(listener: Listener)
    fun send(data: ByteArray): Boolean
    fun close()

    interface Listener {
        /** 连接已建立 */
        fun onOpen()
        /** 收到一段来自 broker 的字节流（可能粘包/半包，由上层切分） */
        fun onBytes(data: ByteArray)
        /** 连接关闭或出错，reason 为友好文案 */
        fun onClosed(reason: String)
    }
}
