/*
 * Handles WakeAlarm broadcasts. Renotify only refreshes the service notification. Wake and restart
 * keep the receiver alive with goAsync and a wake lock until KfHub.onWake calls back or a 9-second
 * timeout ends it.
 */
package com.evvano.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 保活唤醒入口：接收 WakeAlarm 的闹钟广播，拉起进程并触发一次保活。 */
class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        KfHub.init(context)
        if (intent.action == WakeAlarm.ACTION_RENOTIFY) {
            // 仅刷新一次前台通知（服务实例存在时）。
            if (KfHub.loggedIn) KfHub.main.postDelayed({
                KeepAliveService.getInstance()?.refreshNotification()
            }, 500)
            return  // 不动闹钟，不发 onWake
        }
        if (!KfHub.loggedIn) { WakeAlarm.cancel(context); return }
        val isRestart = intent.action == WakeAlarm.ACTION_RESTART
        // A restart alarm does not reschedule the wake chain. A wake alarm schedules the next one
        // before onWake runs.
        if (!isRestart) WakeAlarm.schedule(context)  // 先排下一跳，再短暂唤醒
        // goAsync + 唤醒锁保持广播存活；9s 超时兜底结束，finished 标志防重复 finish。
        val pr = goAsync()
        // The 15-second lock outlasts the 9-second timeout, which does not release it, so the
        // lock's own timeout frees it.
        val wl = WakeLocks.acquire(context, "wake", 15_000)
        var finished = false
        // Both the timeout and the callback call finish, and both run on KfHub.main, so the flag
        // turns the second call into a no-op.
        fun finish() { if (!finished) { finished = true; try { pr.finish() } catch (_: Exception) {} } }
        KfHub.main.postDelayed({ finish() }, 9_000)  // 兜底：9s 强制结束
        KfHub.onWake(if (isRestart) "自动重启" else "闹钟唤醒") {
            KfHub.main.post { WakeLocks.release(wl); finish() }  // 正常路径：先放锁再 finish
        }
    }
}
