/*
 * Builds a one-shot status map from system services, app singletons and Build fields. Only the
 * standby-bucket query is guarded, so any other failing call throws to the caller. Unlike
 * NotificationVibration.settings, a failure here does not become a null entry.
 */
package com.evvano.keepalive

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import org.json.JSONException

object SelfCheck {
    /** 自检: 汇总通知、电池、后台限制、服务与连接状态及设备信息。 */
    @Throws(JSONException::class)
    fun run(ctx: Context): Map<String, Any?> {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        var bucket: Int? = null
        // Level 28 is P; below it, or on failure, bucket stays null.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                bucket = usm.appStandbyBucket
            } catch (_: Exception) {
            }
        }

        return mapOf(
            "notifications" to NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
            "batteryWhitelist" to pm.isIgnoringBatteryOptimizations(ctx.packageName),
            "backgroundRestricted" to if (Build.VERSION.SDK_INT >= 28) am.isBackgroundRestricted else false,
            "standbyBucket" to bucket,
            "powerSaveMode" to pm.isPowerSaveMode,
            "exactAlarm" to WakeAlarm.canExact(ctx),
            "overlay" to Settings.canDrawOverlays(ctx),
            "serviceRunning" to KeepAliveService.getRunning(),
            "keepaliveNotification" to KeepAliveService.channelEnabled(ctx),
            "loggedIn" to KfHub.loggedIn,
            "online" to KfHub.online(),
            "kfConnected" to (KfHub.loggedIn && KfHub.kf.connected),
            "config" to KfHub.config.toMap(),
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "sdkInt" to Build.VERSION.SDK_INT,
            "release" to Build.VERSION.RELEASE,
        )
    }
}
