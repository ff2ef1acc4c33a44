/*
 * Runs the app's main-process hub for three long-lived connections: realtime (rt), customer
 * service (kf) and mini WeChat (im). init builds the three cores, installs the monitors and
 * restores any saved session, so init must succeed before any other method is called. Listener
 * callbacks are posted to the main looper. deliver then sends each event to the Dart sink, to a
 * bounded buffer while the Activity waits for Dart, or to handleNative. Login, logout and config
 * changes keep SessionStore, the keep-alive service, the wake alarm and the periodic job in step
 * with the session.
 */
package com.evvano.keepalive

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvano.keepalive.core.HttpRealtimeApi
import com.evvano.keepalive.core.ImListener
import com.evvano.keepalive.core.ImParams
import com.evvano.keepalive.core.ImSocketCore
import com.evvano.keepalive.core.KfListener
import com.evvano.keepalive.core.KfParams
import com.evvano.keepalive.core.KfSocketCore
import com.evvano.keepalive.core.Phase
import com.evvano.keepalive.core.RealtimeCore
import com.evvano.keepalive.core.RealtimeListener
import com.evvano.keepalive.core.RealtimeSession
import com.evvano.keepalive.core.RtLog
import com.evvano.keepalive.core.RtStats
import com.evvano.keepalive.core.RtStatus
import org.json.JSONObject
import java.io.File

/**
 * 原生侧单例中枢：在主进程中持有实时、客服、小微信三条长连接与会话。
 */
@SuppressLint("StaticFieldLeak")
object KfHub {

    private const val TAG = "KfHub"

    /**
     * Set only by init in the main process. Reading it earlier, or in another process, throws
     * UninitializedPropertyAccessException, and so does reading rt, kf or im.
     */
    lateinit var app: Context
        private set

    /**
     * Guards init against running twice, and gates loggedIn, kickAll and online so they are safe
     * to call before init.
     */
    @Volatile
    private var inited = false

    lateinit var rt: RealtimeCore
        private set

    lateinit var kf: KfSocketCore
        private set

    /** 原生侧小微信消息提醒开关。 */
    @Volatile
    var imNotify: String? = null

    lateinit var im: ImSocketCore
        private set

    /** 保活配置。 */
    @Volatile
    var config: KeepAliveConfig = KeepAliveConfig()
        private set

    @Volatile
    var pendingTap: String? = null

    /**
     * Non-null means logged in. It is set by the restore in init, by rtStart and by rtUpdate, and
     * cleared by logout.
     */
    @Volatile
    private var session: RealtimeSession? = null

    /**
     * deliver, drainTask and emit's bodies run on this main-thread handler. The listeners hop onto
     * it before touching buffered or sink.
     */
    val main = Handler(Looper.getMainLooper())

    // ---------------- Flutter 绑定与事件缓冲 ----------------

    private var sink: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Compared by identity, so detachSink from an owner that has since been replaced leaves the
     * new sink in place.
     */
    private var sinkOwner: Any? = null

    /** 是否有 Activity 处于前台附着状态（由 [onActivity] 更新）。 */
    @Volatile
    private var activityAttached = false

    /** Dart 侧是否已上报就绪；换 owner 或 detach 时复位。 */
    @Volatile
    var uiReady = false

    /**
     * Capped at 300 entries in deliver, oldest dropped first. It is emptied by attachSink (replay
     * to Dart) or by drainToNative.
     */
    private val buffered = ArrayList<Map<String, Any?>>()

    /** Activity 附着后 15s 内仍无 sink 时置 true，之后事件改由原生处理。 */
    private var uiStalled = false

    /** 过渡期超时：标记 UI 停滞并把缓冲交给原生处理。 */
    private val drainTask = Runnable {
        uiStalled = true
        drainToNative()
    }

    /** 是否有 Dart 侧 sink 绑定。 */
    val dartAttached: Boolean get() = sink != null

    /**
     * 判断当前进程是否为主进程。只有主进程才初始化连接。
     * API 28 及以上用 [Application.getProcessName]，更低版本读 /proc/self/cmdline。
     */
    fun isMainProcess(ctx: Context): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            try {
                // cmdline is NUL-separated and NUL-padded, so the trim leaves just the process
                // name. If the read fails, the package name is used, so the process counts as
                // main.
                File("/proc/self/cmdline").readText().trim('\u0000', ' ', '\n')
            } catch (e: Exception) {
                ctx.packageName
            }
        }
        return name == ctx.packageName
    }

    @Synchronized
    fun init(ctx: Context) {
        // Checked under @Synchronized, so concurrent callers build the cores only once.
        if (inited) return
        val appCtx = ctx.applicationContext
        // Returns without setting inited, so in other processes every later call repeats this
        // check and the lateinit fields stay unset.
        if (!isMainProcess(appCtx)) return  // 仅主进程。
        app = appCtx
        config = KeepAliveConfig.load(app)
        rt = RealtimeCore(HttpRealtimeApi(), rtListener)
        kf = KfSocketCore(kfListener)
        im = ImSocketCore(imListener)
        // 先挂崩溃保护与网络/屏幕监听，再恢复连接。
        inited = true
        // inited is already true here, so anything these installers call back into sees a fully
        // built hub.
        CrashGuard.install(app)
        NetMonitor.register(app)
        ScreenMonitor.register(app)

        // 从持久化恢复会话并接着连，不等 Dart 引擎。
        SessionStore.loadRealtime(app)?.let { s ->
            session = s
            // KF and IM are restored only when a realtime session exists. Without one, none of the
            // three connections starts at process start.
            rt.start(s)
            SessionStore.loadKf(app)?.let { p -> kf.start(p) }
            imNotify = SessionStore.loadImNotify(app)
            SessionStore.loadIm(app)?.let { p -> im.start(p) }
            ensureRunning("进程启动")
        }
    }

    // ---------------- 与 Flutter 的桥接 ----------------

    fun attachSink(owner: Any, s: (Map<String, Any?>) -> Unit) {
        // 换了 owner 才清掉 ready 标记；同一 owner 重复 attach 保留。
        if (sinkOwner !== owner) uiReady = false
        sink = s
        sinkOwner = owner
        // A sink has arrived, so the stall flag and the pending 15 s drain timer are cancelled.
        uiStalled = false
        main.removeCallbacks(drainTask)
        if (buffered.isNotEmpty()) {
            // The buffer is copied and cleared before replay so events are replayed once, in
            // arrival order. Each sink call is wrapped so one throwing event doesn't stop the
            // rest.
            val pending = ArrayList(buffered)
            buffered.clear()
            // 缓冲里的事件在重放前也要喂给 NativeAlerts。
            for (m in pending) {
                if (m["e"] == "rt.event") {
                    NativeAlerts.observeDartEvent(
                        m["type"] as? String ?: "",
                        m["data"] as? String ?: "{}",
                    )
                }
                try {
                    s(m)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun detachSink(owner: Any) {
        // Only the current owner may detach. uiReady is reset so the next owner must report ready
        // again.
        if (sinkOwner !== owner) return
        sink = null
        sinkOwner = null
        uiReady = false
    }

    /**
     * UI 显隐变化。
     * - attached=true：无 sink 时开始 15s 过渡计时，期间事件进缓冲。
     * - attached=false：无 sink 时立即把缓冲交给原生处理。
     */
    fun onActivity(attached: Boolean) {
        activityAttached = attached
        // Every visibility change clears the stall, so a returning Activity gets a fresh 15 s
        // buffering window.
        uiStalled = false
        if (attached) {
            main.removeCallbacks(drainTask)
            // 15s 内仍没有 [attachSink] 才判定 UI 停滞。
            if (sink == null) main.postDelayed(drainTask, 15_000)
        } else {
            // With no Activity and no Dart listener, nothing will replay the buffer, so it is
            // handled natively right away.
            if (sink == null) drainToNative()
        }
    }

    /** 把缓冲事件补播给原生侧收尾处理。 */
    private fun drainToNative() {
        // If a sink attached after the timer was posted, the buffer is left for attachSink's
        // replay.
        if (sink != null) return
        if (buffered.isEmpty()) return
        val pending = ArrayList(buffered)
        buffered.clear()
        for (m in pending) handleNative(m)
    }

    /**
     * 投递一条消息：有 sink 时交给 Dart；
     * 否则 Activity 已附着且未停滞时进缓冲，其余情况由原生处理。
     */
    private fun deliver(m: Map<String, Any?>) {
        val s = sink
        if (s != null) {
            if (m["e"] == "rt.event") {
                NativeAlerts.observeDartEvent(
                    m["type"] as? String ?: "",
                    m["data"] as? String ?: "{}",
                )
            }
            try {
                s(m)
            } catch (e: Exception) {
            }
        } else if (activityAttached && !uiStalled) {
            // 过渡期：事件进缓冲，等 [attachSink] 回放给 Dart。
            buffered.add(m)
            // Example: with the Activity attached, no sink and 300 events buffered, event 301 is
            // appended and event 1 is discarded.
            if (buffered.size > 300) buffered.removeAt(0)
        } else {
            // Reached when no sink is bound and either no Activity is attached or the 15 s window
            // has expired.
            handleNative(m)
        }
    }

    /** 没有 Flutter 在监听时，直接由原生完成响应（纯原生提醒 + 登出）。 */
    private fun handleNative(m: Map<String, Any?>) {
        when (m["e"]) {
            "rt.event" -> {
                val type = m["type"] as? String ?: return
                val data = m["data"] as? String ?: "{}"
                if (type == "force_logout") {
                    // Tries "reason", then "disableReason". Bad JSON or both empty falls back to
                    // the fixed message.
                    val reason = runCatching {
                        JSONObject(data).optString("reason")
                            .ifEmpty { JSONObject(data).optString("disableReason") }
                    }.getOrDefault("").ifEmpty { "账号已在后台被强制下线" }
                    nativeLogout("账号已被强制下线", reason)
                } else {
                    NativeAlerts.onRealtimeEvent(app, type, data)
                }
            }
            "rt.unauthorized" -> nativeLogout("登录已失效", "登录已过期或在其他设备登录，请重新登录")
            "kf.frame" -> {
                val text = m["frame"] as? String ?: return
                val cmd = try { JSONObject(text).optInt("cmd", -1) } catch (e: Exception) { -1 }
                // cmd 3 or 10 stops KF and clears its saved params. A frame that fails to parse
                // gives -1 and goes to onKfFrame.
                if (cmd == 3 || cmd == 10) kfStop() else NativeAlerts.onKfFrame(app, text)
            }
            "im.frame" -> {
                val text = m["frame"] as? String ?: return
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    // An IM frame that isn't a JSON object is dropped silently.
                    return
                }
                val cmd = json.optInt("cmd", -1)
                when {
                    cmd == 2 -> {
                        imStop()
                        NativeAlerts.imNotice(app, "小微信已下线", "您的小微信已在其他地方登录")
                    }

                    // Only a data.type of 50 under cmd 5 stops IM. Other cmd 5 frames fall through
                    // to onImFrame.
                    cmd == 5 &&
                        json.optJSONObject("data")?.optInt("type") == 50 -> {
                        imStop()
                        val reason = json.optJSONObject("data")?.optString("content") ?: ""
                        NativeAlerts.imNotice(app, "小微信账号已被封禁", reason)
                    }

                    else -> NativeAlerts.onImFrame(app, json, imNotify)
                }
            }
            "im.auth" -> imStop()
            else -> {}
        }
    }

    // ---------------- 会话控制 ----------------

    /**
     * 启动小微信连接。
     * [notify] 非空则更新原生提醒开关。
     */
    fun imStart(p: ImParams, notify: String?) {
        // A null notify keeps the current imNotify, and null is also passed to saveIm for notify.
        if (notify != null) imNotify = notify
        SessionStore.saveIm(app, p, notify)
        im.start(p)
    }

    fun imTokens(access: String, refresh: String) {
        im.updateTokens(access, refresh)
        // Tokens are persisted only while the IM core still has params; otherwise only the live
        // connection is updated.
        im.currentParams?.let { SessionStore.saveIm(app, it.copy(accessToken = access, refreshToken = refresh), null) }
    }

    fun imSetNotify(notify: String) {
        imNotify = notify
        SessionStore.saveImNotify(app, notify)
    }

    fun imStop() {
        // Clearing the saved params stops a later process start from reconnecting IM.
        SessionStore.saveIm(app, null, null)
        im.stop()
    }

    /** 登录：清掉上次的被动登出原因，保存会话并立即建链。 */
    fun rtStart(s: RealtimeSession) {
        // A fresh login removes any leftover passive-logout reason, so takeLogoutReason returns
        // null afterwards.
        app.getSharedPreferences(LOGOUT_PREFS, Context.MODE_PRIVATE)
            .edit().remove(LOGOUT_KEY).apply()
        SessionStore.saveRealtime(app, s)
        session = s
        rt.start(s)
        ensureRunning("登录")
    }

    /** 更新会话（换号/换线路/刷新令牌）。 */
    fun rtUpdate(apiBaseUrl: String, token: String, lineLabel: String?) {
        // Without a session nothing is saved, but rt.updateSession still runs. A null lineLabel
        // keeps the old label.
        session?.let {
            val ns = it.copy(apiBaseUrl = apiBaseUrl, token = token, lineLabel = lineLabel ?: it.lineLabel)
            session = ns
            SessionStore.saveRealtime(app, ns)
        }
        rt.updateSession(apiBaseUrl, token, lineLabel)
    }

    /** 登出：清会话、停三条连接、取消闹钟/任务/服务并清通知。 */
    fun logout(reason: String = "已断开（退出登录）") {
        // session is cleared first, so loggedIn turns false before the connections and the
        // scheduled wakeups are torn down.
        session = null
        SessionStore.clear(app)
        rt.stop(reason)
        kf.stop()
        im.stop()
        WakeAlarm.cancel(app, alsoRestart = true)
        KeepAliveJob.cancel(app)
        KeepAliveService.stop(app)
        NativeAlerts.cancelAll(app)
    }

    /** 被动登出：走 [logout] 收尾，并记下原因供下次 Dart 启动读取展示。 */
    private fun nativeLogout(logReason: String, userReason: String) {
        // The reason is written after logout has cleared the store and cancelled notifications, so
        // the loggedOut alert posted next survives.
        logout(logReason)
        app.getSharedPreferences(LOGOUT_PREFS, Context.MODE_PRIVATE)
            .edit().putString(LOGOUT_KEY, userReason).apply()
        NativeAlerts.loggedOut(app, userReason)
    }

    private const val LOGOUT_PREFS = "kf_keepalive_logout"
    private const val LOGOUT_KEY = "reason"

    /** 取出并清空被动登出原因（供 Flutter 展示给用户）。没有则返回 null。 */
    fun takeLogoutReason(): String? {
        val prefs = app.getSharedPreferences(LOGOUT_PREFS, Context.MODE_PRIVATE)
        val r = prefs.getString(LOGOUT_KEY, null) ?: return null
        // Read-once: the reason is removed as it is returned, so a second call returns null.
        prefs.edit().remove(LOGOUT_KEY).apply()
        return r
    }

    // ---------------- KF ----------------

    fun kfStart(p: KfParams) {
        SessionStore.saveKf(app, p)
        kf.start(p)
    }

    fun kfStop() {
        SessionStore.saveKf(app, null)
        kf.stop()
    }

    // ---------------- 配置与生命周期 ----------------

    fun setConfig(m: Map<*, *>) {
        // Unknown keys are left to merge. The merged config is saved even when logged out, but the
        // service, alarm and job are re-applied only while logged in.
        config = config.merge(m)
        KeepAliveConfig.save(app, config)
        if (loggedIn) {
            KeepAliveService.applyConfig(app)
            // 配置变了就补排一次闹钟。
            WakeAlarm.schedule(app)
            if (config.periodicJob) KeepAliveJob.schedule(app)
            else KeepAliveJob.cancel(app)
        }
    }

    val loggedIn: Boolean get() = inited && session != null

    /** 有登录会话就确保服务在跑。 */
    fun ensureRunning(reason: String) {
        // Does nothing unless init succeeded and a session exists, so no service or alarm is
        // started after logout.
        if (!loggedIn) return
        KeepAliveService.start(app, reason)
        WakeAlarm.schedule(app)
        if (config.periodicJob) KeepAliveJob.schedule(app)
    }

    /** 唤醒统一入口：确保服务在跑，三路连接都处理完后回调 [done]。 */
    fun onWake(reason: String, done: () -> Unit) {
        // done must always be called, so when logged out it fires immediately without touching the
        // connections.
        if (!loggedIn) {
            done()
            return
        }
        ensureRunning(reason)
        // 三路并行，全部完成才回调。
        var pending = 3
        val lock = Any()
        // Each core calls tick once. Example: 3 → 2 → 1 → 0, and only the call that reaches 0 runs
        // done, outside the lock.
        val tick = {
            val fire: Boolean
            synchronized(lock) {
                pending--
                fire = pending == 0
            }
            if (fire) done()
        }
        rt.onWake(reason, tick)
        kf.onWake(tick)
        im.onWake(tick)
        // 同时通知 Dart（若已绑定）。
        emit(mapOf("e" to "wake", "reason" to reason))
    }

    /** 已初始化时触发 KF/IM 连接的 kick。 */
    fun kickAll() {
        // Before init (or outside the main process) kf and im are unset, so the call is skipped.
        if (!inited) return
        kf.kick(); im.kick()
    }

    // ---------------- 事件出口 → Flutter ----------------

    fun emit(m: Map<String, Any?>) {
        // The sink is read when the post runs. With no sink the event is dropped, never buffered
        // or handled natively.
        main.post {
            val s = sink ?: return@post
            try {
                s(m)
            } catch (e: Exception) {
                Log.w(TAG, "emit failed: ${e.message}")
            }
        }
    }

    /**
     * The defaults read rt's current status and stats, so a call with no arguments is valid only
     * after init.
     */
    fun statusMap(
        st: RtStatus = rt.status,
        stats: RtStats = rt.stats,
    ): Map<String, Any?> = mapOf(
        "phase" to st.phase.name,
        "rttMs" to st.rttMs,
        "error" to st.error,
        "since" to st.sinceMs,
        "lastConnectedAt" to stats.lastConnectedAt,
        "lastAckAt" to stats.lastAckAt,
        "reconnects" to stats.reconnects,
        "heartbeatTimeouts" to stats.heartbeatTimeouts,
        "brokerHost" to stats.brokerHost,
    )

    fun logMap(l: RtLog): Map<String, Any?> = mapOf(
        "at" to l.atMs,
        "type" to l.type,
        "message" to l.message,
        "bad" to l.bad,
    )

    /** 当前在线（实时连接处于 connected 阶段）。 */
    fun online(): Boolean = inited && rt.status.phase == Phase.connected

    // ---------------- 回调 ----------------

    private val rtListener = object : RealtimeListener {
        override fun onStatus(status: RtStatus, stats: RtStats) {
            // Status goes to Dart only via emit, while the foreground service gets every phase
            // change.
            emit(
                mapOf("e" to "rt.status") + statusMap(status, stats),
            )
            KeepAliveService.updateStatus(app, status.phase)
        }

        override fun onLog(log: RtLog) {
            emit(mapOf("e" to "rt.log") + logMap(log))
        }

        override fun onEvent(type: String, data: String, acked: Boolean) {
            // 切到主线程，由 [deliver] 统一路由（Dart / 缓冲 / 原生）。
            main.post {
                deliver(mapOf("e" to "rt.event", "type" to type, "data" to data, "acked" to acked))
            }
        }

        override fun onUnauthorized(message: String) {
            main.post {
                deliver(mapOf("e" to "rt.unauthorized", "message" to message))
            }
        }
    }

    private val kfListener = object : KfListener {
        override fun onFrame(json: String) {
            main.post { deliver(mapOf("e" to "kf.frame", "frame" to json)) }
        }

        override fun onState(connected: Boolean, latencyMs: Int?) {
            // 只在有 sink 时转发给 Dart，不进缓冲。
            emit(mapOf("e" to "kf.state", "connected" to connected, "latencyMs" to latencyMs))
        }

        override fun onLog(message: String) {
            Log.i(TAG, message)
        }
    }

    private val imListener = object : ImListener {
        override fun onFrame(json: String) {
            main.post { deliver(mapOf("e" to "im.frame", "frame" to json)) }
        }

        override fun onState(connected: Boolean) {
            emit(mapOf("e" to "im.state", "connected" to connected))
        }

        // The new tokens are saved before Dart is told, so a process death in between still
        // restarts IM with them.
        override fun onTokens(accessToken: String, refreshToken: String) {
            // 原生先落盘新 token，再通知 Dart。
            im.currentParams?.let {
                SessionStore.saveIm(app, it.copy(accessToken = accessToken, refreshToken = refreshToken), null)
            }
            emit(mapOf("e" to "im.tokens", "accessToken" to accessToken, "refreshToken" to refreshToken))
        }

        override fun onAuthLost(message: String) {
            // Routed through deliver so that, with no Dart listener, handleNative stops IM and
            // clears its saved params.
            main.post { deliver(mapOf("e" to "im.auth", "message" to message)) }
        }

        override fun onLog(message: String) {
            Log.i(TAG, message)
        }
    }
}
