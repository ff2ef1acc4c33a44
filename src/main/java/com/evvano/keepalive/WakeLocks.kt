/*
 * Acquires partial wake locks that time out after maxMs. acquire returns null on failure, and
 * release accepts null or a lock that is no longer held.
 */
package com.evvano.keepalive

import android.content.Context
import android.os.PowerManager

/** 唤醒锁：带 maxMs 超时自动释放，也可用 release 提前释放。 */
object WakeLocks {
    fun acquire(ctx: Context, tag: String, maxMs: Long): PowerManager.WakeLock? = try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kf:$tag")
        // Not reference-counted, so one release frees the lock however many times it was acquired.
        wl.setReferenceCounted(false)
        wl.acquire(maxMs)
        wl
    } catch (_: Exception) { null }

    fun release(wl: PowerManager.WakeLock?) {
        try { if (wl?.isHeld == true) wl.release() } catch (_: Exception) {}
    }
}
