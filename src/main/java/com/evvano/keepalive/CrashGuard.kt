/*
 * Installs a process-wide uncaught-exception handler at most once. While KfHub.loggedIn is true,
 * it asks WakeAlarm for a restart 3 s later, then passes the exception to the previous handler; a
 * failure while scheduling is swallowed so that hand-off still happens.
 */
package com.evvano.keepalive

import android.content.Context

/** 崩溃保护：登录期间未捕获异常时排重启闹钟，再交给原有处理器。每进程安装一次。 */
object CrashGuard {
    @Volatile private var installed = false

    @Synchronized
    fun install(app: Context) {
        if (installed) return
        installed = true
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { if (KfHub.loggedIn) WakeAlarm.scheduleRestart(app, delayMs = 3_000L) } catch (_: Exception) {}
            prev?.uncaughtException(t, e)
        }
    }
}
