/*
 * Watches the default network through one process-wide callback and turns connectivity changes
 * into reconnect signals. The callback remembers the current network and feeds report, which
 * stores the online flag. report notifies KfHub.rt on a status change or a network switch, and
 * kicks every connection when the device is online.
 */
package com.evvano.keepalive

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * 网络事件监听（进程级）。
 *
 * 监听默认网络：联网状态变化或切换网络时通知实时连接，并在在线时踢各连接立即重连。
 */
object NetMonitor {

    /** 最近一次的网络状态；尚未收到回调时为 null。 */
    @Volatile var online: Boolean? = null
        private set

    private var registered = false

    fun register(ctx: Context) {
        if (registered) return
        // The flag is set before registration is attempted, so a failed registration is not
        // retried by later calls.
        registered = true
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                private var current: Network? = null
                override fun onAvailable(network: Network) {
                    // 之前已有另一网络时才算切网
                    val changed = current != null && current != network
                    current = network
                    report(true, changed = changed)
                }

                override fun onLost(network: Network) {
                    // 旧网络迟到的 onLost 不能把已切到的新网覆盖成"离线"
                    if (network != current) return
                    current = null
                    report(false, changed = false)
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = Unit
            })
        } catch (e: Exception) {
            Log.w("NetMonitor", "注册网络回调失败：${e.message}")
        }
    }

    private fun report(on: Boolean, changed: Boolean) {
        val was = online
        online = on
        // online starts null, so the first report always passes this check. An online-to-online
        // network switch passes only through changed.
        if (was != on || changed) {
            // 状态变化或切网都通知实时连接
            KfHub.rt.onNetwork(on)
            // 在线时踢所有连接立即重连
            if (on) KfHub.kickAll()
        }
    }
}
