/*
 * Runs a foreground Android service that, while KfHub reports a logged-in user, keeps the process
 * active. It holds a media-playback foreground notification and, per KfHub.config switches, silent
 * audio, a Wi-Fi lock, a partial wake lock and a binding to GuardService. onCreate and
 * onStartCommand each call goForeground first, then apply the config or, when logged out, shut
 * down and stop. The companion object holds volatile state (running, foreground, instance) shared
 * with callers that start, stop, reconfigure or refresh the service, and it rate-limits refreshes
 * posted to KfHub.main. onTaskRemoved and onDestroy schedule a WakeAlarm restart while still
 * logged in.
 */
package com.evvano.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.evvano.keepalive.core.Phase

/**
 * 前台保活服务。
 *
 * - 只在用户登录（loggedIn）期间工作；未登录时主动自停。
 * - 前台通知仅在 Phase 变化或距上次刷新满一分钟时刷新。
 * - 通知点击经 LAUNCHER Activity 恢复应用。
 * - 保活手段（WakeLock / WifiLock / 静默音频 / 守护进程）由配置开关分别控制。
 */
class KeepAliveService : Service() {

    /**
     * applyConfig starts or stops this player from silentAudio, and every teardown path (shutdown,
     * onDestroy) stops it.
     */
    private val player = SilentPlayer()
    /**
     * Both lock fields are null whenever no lock is held, because the release functions always
     * clear them.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    private var cpuLock: PowerManager.WakeLock? = null
    /**
     * Holds the result of bindService, so bindGuard skips when already bound and retries on the
     * next applyConfig after a failed bind.
     */
    private var guardBound = false

    /** 与守护进程的绑定：断开时若仍需守护则保持，否则解绑。 */
    private val guardConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        // While logged in with guardProcess on, the binding is kept so BIND_AUTO_CREATE can
        // reconnect to a recreated GuardService; otherwise it is force-unbound.
        override fun onServiceDisconnected(name: ComponentName?) {
            if (KfHub.loggedIn && KfHub.config.guardProcess) return
            unbindGuard(force = true)
        }
    }

    /**
     * Binding clients get a bare Binder with no methods, so binding only ties lifetimes and
     * exposes no API.
     */
    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onCreate() {
        super.onCreate()
        KfHub.init(this)
        // instance and running are set before goForeground, so callers such as start and
        // updateStatus see this service right away.
        instance = this
        running = true
        goForeground()                      // 必须先立刻 startForeground
        if (KfHub.loggedIn) applyConfig() else {  // 未登录：立即收尾并自停
            // shutdown runs before stopSelf so the notification posted by goForeground is removed,
            // not left behind.
            shutdown()
            stopSelf()
        }
    }

    /** 主动关闭一切：停静默音频 + 释放锁 + 解绑守护 + 停前台并清通知。 */
    fun shutdown() {
        player.stop()
        releaseWifi()
        releaseCpu()
        unbindGuard(force = true)
        // STOP_FOREGROUND_REMOVE drops the notification with the foreground state;
        // cancelNotification repeats the cancel in case this call threw.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        foreground = false
        cancelNotification(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        KfHub.init(this)
        // Every start command reaches startForeground, even when logged out, so a
        // startForegroundService request is always answered.
        goForeground()
        // 未登录则自停且不要求系统重启本服务。
        if (!KfHub.loggedIn) { stopSelf(); return START_NOT_STICKY }
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY
    }

    private fun goForeground() {
        try {
            ensureChannel(this)
            val n = buildNotification()
            // From API 29 the media-playback type is declared, matching the silent-audio
            // keep-alive.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(NOTIFY_ID, n)
            foreground = true                // 仅在成功后置真，失败时清假
        } catch (e: Exception) {             // 启动前台失败只记警告，不崩溃
            foreground = false
            android.util.Log.w(TAG, "startForeground 失败：${e.javaClass.simpleName}")
        }
    }

    /** 仅在已登录、服务运行中、前台成功且为当前实例时刷新前台通知。 */
    fun refreshNotification() {
        // The identity check keeps a stale service object from posting over the notification once
        // a newer instance has replaced it.
        if (!KfHub.loggedIn || !running || !foreground || instance !== this) return
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFY_ID, buildNotification())
        } catch (_: Exception) {}
    }

    private fun buildNotification(): Notification {
        val cfg = KfHub.config
        val online = KfHub.online()
        val open = launchIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // Request codes NOTIFY_ID + 1 (7102) and NOTIFY_ID + 3 (7104) keep the content and delete
        // PendingIntents distinct; FLAG_UPDATE_CURRENT refreshes the intent on each rebuild.
        val piOpen = PendingIntent.getActivity(this, NOTIFY_ID + 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(NativeAlerts.smallIcon(this))
            .setContentTitle(cfg.title)
            .setContentText(if (online) cfg.content else "正在连接消息服务…")
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setShowWhen(false).setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(piOpen)
            // 滑走/清除后由 WakeReceiver 处理重发。
            .setDeleteIntent(PendingIntent.getBroadcast(this, NOTIFY_ID + 3,
                Intent(this, WakeReceiver::class.java).setAction(WakeAlarm.ACTION_RENOTIFY).setPackage(packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    /** 根据当前配置应用各项保活手段。 */
    fun applyConfig() {
        val c = KfHub.config
        if (c.silentAudio) player.start(this) else player.stop()
        // 各开关互相独立；反复 apply 幂等（内部 if-held 守卫）。
        if (c.wifiLock) acquireWifi() else releaseWifi()
        if (c.permanentWakeLock) acquireCpu() else releaseCpu()
        if (c.guardProcess) bindGuard() else unbindGuard(force = true)
        // HideRecent receives the current flag on every apply, so turning the switch off is also
        // pushed through.
        HideRecent.apply(this, c.hideRecent)
    }

    @Suppress("DEPRECATION")
    private fun acquireWifi() {
        // Returning early keeps repeated applyConfig calls from creating and acquiring a second
        // lock.
        if (wifiLock?.isHeld == true) return
        try {
            // API29+ 用 WIFI_MODE_FULL_HIGH_PERF，低于 29 用 WIFI_MODE_FULL。
            val mode = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_HIGH_PERF
                       else WifiManager.WIFI_MODE_FULL
            // With reference counting off, one release frees the lock however many times acquire
            // ran.
            wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(mode, "kf:wifi").apply { setReferenceCounted(false); acquire() }
        } catch (e: Exception) { android.util.Log.w(TAG, "WifiLock 失败：${e.message}") }
    }

    @Suppress("DEPRECATION")
    private fun releaseWifi() {
        // The field is cleared even if release threw, so the next acquire builds a fresh lock.
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Exception) {}
        wifiLock = null
    }

    private fun acquireCpu() {
        // 已持有就跳过。
        if (cpuLock?.isHeld == true) return
        try {
            // acquire has no timeout, so this wake lock stays held until releaseCpu or a teardown
            // path.
            cpuLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kf:keepalive").apply { setReferenceCounted(false); acquire() }
        } catch (_: Exception) {}
    }

    /** 释放 CPU 锁后把字段置空。 */
    private fun releaseCpu() {
        WakeLocks.release(cpuLock)
        cpuLock = null
    }

    /** 绑定守护进程服务（自动创建、重要绑定）。 */
    private fun bindGuard() {
        if (guardBound) return
        // bindService returning false leaves guardBound false, so a later applyConfig tries again.
        try { guardBound = bindService(Intent(this, GuardService::class.java), guardConn, BIND_AUTO_CREATE or BIND_IMPORTANT) } catch (_: Exception) {}
    }

    private fun unbindGuard(force: Boolean = false) {
        // force skips the guardBound check; teardown paths pass it so the unbind is attempted even
        // if the flag and the real binding differ.
        if (!(guardBound || force)) return
        guardBound = false
        // 未绑定时 unbindService 会抛异常，直接吞掉。
        try { unbindService(guardConn) } catch (_: Exception) {}
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // 从最近任务划走：已登录才安排重启。
        if (KfHub.loggedIn) WakeAlarm.scheduleRestart(this, delayMs = 1_000L)
    }

    override fun onDestroy() {
        running = false; foreground = false
        // instance is cleared only if it still points here, so a newer instance already registered
        // is not erased.
        if (instance === this) instance = null
        player.stop(); releaseWifi(); releaseCpu(); unbindGuard(force = true)
        if (!KfHub.loggedIn) cancelNotification(this)  // 登出后清除残留通知
        // 仍登录则安排重启。
        if (KfHub.loggedIn) WakeAlarm.scheduleRestart(this, delayMs = 2_000L)
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "kf_keepalive"
        const val NOTIFY_ID = 7101
        private const val TAG = "KeepAliveService"

        @Volatile private var foreground = false  // 最近一次 startForeground 是否成功
        /**
         * Set in onCreate and cleared in onDestroy.
         */
        @Volatile private var running = false
        @Volatile private var instance: KeepAliveService? = null

        fun getRunning(): Boolean = running
        fun getInstance(): KeepAliveService? = instance
        fun getForeground(): Boolean = foreground

        /** 服务未运行或未进前台时启动；前台启动失败则退回普通 startService。 */
        fun start(ctx: Context, reason: String) {
            // A running instance whose startForeground failed does not short-circuit, so the new
            // start command gives goForeground another try.
            if (instance != null && foreground) return
            try {
                // startForegroundService can throw, for example when the platform refuses a
                // background start; the fallback tries a plain startService and ignores its
                // failure.
                ContextCompat.startForegroundService(ctx, Intent(ctx, KeepAliveService::class.java).putExtra("reason", reason))
            } catch (e: Exception) {
                android.util.Log.w(TAG, "启动前台服务失败（$reason）：${e.javaClass.simpleName}")
                try {
                    ctx.startService(Intent(ctx, KeepAliveService::class.java).putExtra("reason", reason))
                } catch (_: Exception) {}
            }
        }

        /** 停止服务：收尾、清通知并 stopService。 */
        fun stop(ctx: Context) {
            // Whether an instance existed is captured before shutdown so the delayed recheck runs
            // only when none was found.
            val existed = instance != null
            instance?.shutdown()
            cancelNotification(ctx)
            try { ctx.stopService(Intent(ctx, KeepAliveService::class.java)) } catch (_: Exception) {}
            // 停止时尚无实例：延迟再检查一次，若仍未登录则再收尾一遍。
            if (!existed) KfHub.main.postDelayed({ if (!KfHub.loggedIn) { instance?.shutdown(); try { ctx.stopService(Intent(ctx, KeepAliveService::class.java)) } catch (_: Exception) {} } }, 1500)
        }

        /** 配置变更后实时应用（服务在跑则原地应用，否则拉起）。 */
        fun applyConfig(ctx: Context) {
            val s = instance
            // With no instance, start leads to onCreate, which applies the current config itself.
            if (s != null) s.applyConfig() else start(ctx, "更新配置")
        }

        // 仅 Phase 变化或距上次超过一分钟才刷新通知。
        private const val FG_REFRESH_INTERVAL = 60L * 1_000  // 毫秒，一分钟
        /**
         * Shared by updateStatus only. Example with phase A: a refresh at t = 0 runs, a call at t
         * = 30 s is skipped, one at t = 61 s runs; switching to phase B refreshes at once.
         */
        private var lastPhase: Phase? = null; private var lastUpdate = 0L

        /** 仅服务在跑时才刷新通知。 */
        fun updateStatus(ctx: Context, phase: Phase) {
            val s = instance ?: return
            val now = System.currentTimeMillis()
            if (phase == lastPhase && now - lastUpdate < FG_REFRESH_INTERVAL) return
            lastPhase = phase; lastUpdate = now
            // The refresh is posted to KfHub.main, so the notification is rebuilt on that
            // handler's thread.
            KfHub.main.post { s.refreshNotification() }
        }

        fun cancelNotification(ctx: Context) {
            try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFY_ID) }
            catch (_: Exception) {}
        }

        /** 主 Activity Intent：优先别名的 targetActivity，其次启动组件类名，最后退回包名下的 MainActivity。 */
        fun launchIntent(ctx: Context): Intent {
            val viaLauncher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            val alias = try {
                // MATCH_DISABLED_COMPONENTS lets a disabled alias still resolve. Example: alias
                // component with targetActivity X yields X; a plain activity has null
                // targetActivity, giving its className; no launch intent yields packageName +
                // ".MainActivity". An exception also falls through to className.
                viaLauncher?.component?.let { ctx.packageManager.getActivityInfo(it, PackageManager.MATCH_DISABLED_COMPONENTS) }?.targetActivity
            } catch (_: Exception) { null } ?: viaLauncher?.component?.className ?: "${ctx.packageName}.MainActivity"
            return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(ctx.packageName, alias)
        }

        /** 通知是否可用：总开关关闭或本通道被关即视为不可用。 */
        fun channelEnabled(ctx: Context): Boolean {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!nm.areNotificationsEnabled()) return false
            if (Build.VERSION.SDK_INT < 26) return true
            // A channel not yet created counts as enabled; ensureChannel creates it later.
            val ch = nm.getNotificationChannel(CHANNEL) ?: return true
            return ch.importance != NotificationManager.IMPORTANCE_NONE  // 通道被关 → false
        }

        fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < 26) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel is left untouched, so changes to the settings below reach only
            // installs where the channel does not exist yet.
            if (nm.getNotificationChannel(CHANNEL) != null) return
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "后台运行服务", NotificationManager.IMPORTANCE_LOW).apply {
                description = "保持融通工作台在后台及时接收消息"
                setSound(null, null)  // 通道本身声音关掉
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
        }
    }
}
