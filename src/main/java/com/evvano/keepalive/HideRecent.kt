/*
 * Sets or clears exclude-from-recents on each of the app's own tasks, and ignores any exception
 * the system calls throw.
 */
package com.evvano.keepalive

import android.app.ActivityManager
import android.content.Context

/** 最近任务中隐藏/显示本应用的任务。 */
object HideRecent {
    fun apply(ctx: Context, hide: Boolean) {
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (t in am.appTasks) t.setExcludeFromRecents(hide)
        } catch (_: Exception) {}
    }
}
