/*
 * Keeps an in-memory log of vibration events for this process and builds diagnostic snapshots from
 * it. request clamps a pattern, vibrates through the API the running SDK level offers, and records
 * one event that carries the current notification and audio settings. notificationPosted records
 * events for two channel ids only, and diagnostics merges device facts, per-channel state and the
 * logged events. record and recent both lock on this object, so all callers share one bounded
 * deque. The status requested_not_verified only means that vibrate returned without throwing.
 */
package com.evvano.keepalive

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.app.NotificationManager
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// 原生震动专用诊断。它不依赖系统通知渠道，也不用系统结果冒充实际震动结果。
object NotificationVibration {
    /**
     * Cap on logged events; once it is reached, the oldest event is dropped for each new one.
     */
    private const val MAX_EVENTS = 40
    private val events = ArrayDeque<Map<String, Any?>>()

    /**
     * Turns any Exception from block into null, so one failing system query becomes a null entry
     * instead of failing the whole map; a block that itself returns null looks the same.
     */
    private fun <T> probe(block: () -> T): T? = try {
        block()
    } catch (_: Exception) {
        null
    }

    /**
     * From S onward the default vibrator comes from VibratorManager, and earlier releases use the
     * deprecated service; a missing or mistyped service gives null.
     */
    private fun vibrator(ctx: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    /**
     * Each value is probed on its own, so a failed cast or query nulls only that key.
     */
    private fun settings(ctx: Context): Map<String, Any?> = mapOf(
        "notificationsEnabled" to probe {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        },
        "ringerMode" to probe {
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
        },
        "interruptionFilter" to probe {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .currentInterruptionFilter
        },
    )

    @Synchronized
    internal fun record(source: String, status: String, details: Map<String, Any?> = emptyMap()) {
        // Dropping before appending keeps the size at no more than 40: with 40 stored, the oldest
        // goes and the new one makes 40 again.
        if (events.size >= MAX_EVENTS) events.removeFirst()
        // details sits left of +, so timeMs, source and status overwrite any keys of the same name
        // in details.
        events.addLast(details + mapOf(
            "timeMs" to System.currentTimeMillis(),
            "source" to source,
            "status" to status,
        ))
    }

    /**
     * Returns a copy, so callers can iterate after the lock is released.
     */
    @Synchronized
    internal fun recent(): List<Map<String, Any?>> = events.toList()

    fun request(ctx: Context, pattern: LongArray, source: String): Boolean {
        // Keeps at most 20 timings, each clamped to 0..5000 ms; for example [0, -5, 9000] becomes
        // [0, 0, 5000].
        val safePattern = pattern.take(20).map { it.coerceIn(0L, 5000L) }.toLongArray()
        // Settings are read once before vibrating, so every outcome below carries the same
        // snapshot.
        val baseDetails = settings(ctx) + mapOf("patternMs" to safePattern.toList())
        return try {
            val vibrator = vibrator(ctx)
            if (vibrator == null || !vibrator.hasVibrator()) {
                record(source, "no_vibrator", baseDetails)
                return false
            }
            // A repeat index of -1 plays the waveform once; TIRAMISU and later tag it with
            // VibrationAttributes, O through S_V2 with AudioAttributes, and older releases take
            // the raw pattern.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(safePattern, -1),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION),
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                vibrator.vibrate(
                    VibrationEffect.createWaveform(safePattern, -1),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build(),
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(safePattern, -1)
            }
            record(source, "requested_not_verified", baseDetails)
            true
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            record(source, "request_failed", baseDetails + mapOf(
                "errorType" to e.javaClass.simpleName,
            ))
            false
        }
    }

    /**
     * Before O there are no channels, so supported=false is returned. A channel that does not
     * exist gives exists=false with null settings. Only the id kf_native_alert_v2 is marked
     * native_manual. If the lookup throws, the status is unavailable.
     */
    private fun channel(ctx: Context, id: String): Map<String, Any?> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return mapOf("id" to id, "supported" to false)
        }
        return probe {
            val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(id)
            mapOf(
                "id" to id,
                "exists" to (channel != null),
                "importance" to channel?.importance,
                "vibrationEnabled" to channel?.shouldVibrate(),
                "patternMs" to channel?.vibrationPattern?.toList(),
                "vibrationOwner" to if (id == "kf_native_alert_v2") {
                    "native_manual"
                } else {
                    "system_notification"
                },
            )
        } ?: mapOf("id" to id, "status" to "unavailable")
    }

    fun notificationPosted(ctx: Context, channelId: String, posted: Boolean) {
        // Ids outside these two are ignored, and posted picks the status.
        if (channelId !in listOf("kf_message_v2", "kf_drop_order_v2")) return
        record(
            "dart_background_notification",
            if (posted) "delegated_to_system" else "notification_failed",
            settings(ctx) + mapOf("channel" to channel(ctx, channelId)),
        )
    }

    fun diagnostics(ctx: Context): Map<String, Any?> {
        val base = settings(ctx)
        return base + mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "sdkInt" to Build.VERSION.SDK_INT,
            "release" to Build.VERSION.RELEASE,
            "appVersion" to probe {
                // A failed package lookup becomes a null appVersion through probe.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            },
            "hasVibrator" to probe { vibrator(ctx)?.hasVibrator() },
            "hasAmplitudeControl" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                probe { vibrator(ctx)?.hasAmplitudeControl() }
            } else {
                null
            },
            "vibratePermission" to probe {
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.VIBRATE,
                ) == PackageManager.PERMISSION_GRANTED
            },
            "dartAttached" to KfHub.dartAttached,
            "channels" to listOf(
                "kf_message_v2",
                "kf_drop_order_v2",
                "kf_native_alert_v2",
            ).map { channel(ctx, it) },
            "recentEvents" to recent(),
            "notes" to "仅保留本次进程最近40条。requested_not_verified表示调用未报错，不保证实际震动。delegated_to_system表示交由通知渠道执行。ringerMode:0静音/1震动/2响铃；interruptionFilter:1正常/2优先/3勿扰/4仅闹钟。原生后台渠道关闭系统震动是正常配置，由native_manual负责。",
        )
    }
}
