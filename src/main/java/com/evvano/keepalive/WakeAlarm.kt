/*
 * Schedules AlarmManager broadcasts to WakeReceiver, told apart by action: the recurring wake
 * chain and a one-off restart. Both go through set, which chooses alarm-clock, exact or inexact
 * mode from KfHub.config and the exact-alarm permission, and falls back to inexact if scheduling
 * throws. PendingIntents are rebuilt with the same request code and action, so rescheduling
 * replaces the earlier alarm and cancel matches it.
 */
package com.evvano.keepalive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * 保活唤醒调度（AlarmManager）。
 *
 * 两种模式（取自 Config.alarmMode）：
 *  - interval（默认）：有精确闹钟权限用 setExactAndAllowWhileIdle，否则 setAndAllowWhileIdle。
 *  - clock：有精确闹钟权限时用系统闹钟 setAlarmClock，点开即进入启动页。
 */
object WakeAlarm {
    /**
     * Separate request codes keep the wake and restart PendingIntents distinct, so setting one
     * never replaces the other.
     */
    private const val REQ = 7401
    private const val REQ_RESTART = 7402
    const val ACTION_WAKE = "com.evvano.keepalive.WAKE"
    /** 定时重启 / 通知恢复复用闹钟 + WakeReceiver，按 action 区分。 */
    const val ACTION_RESTART = "com.evvano.keepalive.RESTART"
    const val ACTION_RENOTIFY = "com.evvano.keepalive.RENOTIFY"

    private fun pendingIntent(ctx: Context, action: String, reqCode: Int): PendingIntent {
        val i = Intent(ctx, WakeReceiver::class.java).setAction(action).setPackage(ctx.packageName)
        return PendingIntent.getBroadcast(ctx, reqCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun canExact(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Below API 31, exact alarms need no grant.
        return if (Build.VERSION.SDK_INT >= 31) am.canScheduleExactAlarms() else true
    }

    /** 按当前配置调度下一次唤醒（默认间隔取配置里的 wakeIntervalSec）。 */
    fun schedule(ctx: Context, delayMs: Long = KfHub.config.wakeIntervalSec * 1000L) {
        // With alarm wake disabled, any pending wake alarm is cancelled instead of scheduled, and
        // the restart alarm is left alone.
        if (!KfHub.config.alarmWake) { cancel(ctx); return }
        set(ctx, pendingIntent(ctx, ACTION_WAKE, REQ), delayMs)
    }

    /** 定时重启：delayMs 后以 ACTION_RESTART 唤醒 WakeReceiver。 */
    fun scheduleRestart(ctx: Context, delayMs: Long) {
        set(ctx, pendingIntent(ctx, ACTION_RESTART, REQ_RESTART), delayMs)
    }

    /** 通用设 ELAPSED_REALTIME_WAKEUP 闹钟（delayMs 后触发）。有精确闹钟权限用精确闹钟，否则非精确兜底。 */
    private fun set(ctx: Context, pi: PendingIntent, delayMs: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // clock 模式且有精确闹钟权限时用 setAlarmClock
            if (KfHub.config.alarmMode == "clock" && canExact(ctx)) {
                // AlarmClockInfo takes wall-clock time, so this branch uses currentTimeMillis
                // while the other branches use elapsedRealtime.
                val showIntent = launchIntent(ctx)
                am.setAlarmClock(AlarmManager.AlarmClockInfo(
                    System.currentTimeMillis() + delayMs, showIntent), pi)
                return
            }
            if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, pi)
            else am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, pi)
        } catch (_: Exception) {
            try { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, pi) } catch (e: Exception) {
                Log.w(TAG, "设置闹钟失败: ${e.message}") }
        }
    }

    private fun launchIntent(ctx: Context): PendingIntent {
        val i = KeepAliveService.launchIntent(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(ctx, 7403, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * By default only the wake alarm is cancelled, and the restart alarm stays unless alsoRestart
     * is true.
     */
    fun cancel(ctx: Context, alsoRestart: Boolean = false) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(ctx, ACTION_WAKE, REQ))
        if (alsoRestart) am.cancel(pendingIntent(ctx, ACTION_RESTART, REQ_RESTART))
    }

    private const val TAG = "WakeAlarm"
}
