/*
 * Keeps one WebSocket session alive by posting every public call onto a single daemon scheduler
 * thread. On that thread, connect refreshes an access token close to expiry, opens the socket,
 * sends a login frame and arms a login timer. Incoming frames drive login success, the heartbeat
 * and pong cycle, and a server stop frame. Every close, failure or timeout ends in onClosed, which
 * schedules a reconnect with backoff plus jitter. The counter gen is captured by each socket
 * callback and timer so that stale ones return early, and wake waiters are released once a login,
 * a pong or a close settles the state.
 */
package com.evvano.keepalive.core

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 小微信长连接核心：登录/心跳+pong 看门狗/断线重连（退避+抖动）/唤醒探测。
 * 所有动作串行在一个调度线程上运行。
 */
class ImSocketCore(
    private val listener: ImListener,
    private val api: ImTokenApi = HttpImTokenApi(),
    private val heartbeatMs: Long = 20_000,
    private val pongTimeoutMs: Long = 15_000,
    private val loginTimeoutMs: Long = 10_000,
    private val graceMs: Long = 1_000,
    private val delays: LongArray = longArrayOf(1_000, 2_000, 5_000, 10_000, 20_000, 30_000),
    private val jitterMs: Int = 1_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // All mutable fields below are touched only by this one thread, so they need no locks; the
    // daemon flag stops it from keeping the JVM alive.
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "im-ws").apply { isDaemon = true }
    }

    // —— 仅 exec 线程可读写 ——
    private var params: ImParams? = null
    private var running = false
    // Generation counter; restartNow, stop, onClosed and a cmd 2 frame increment it, so callbacks
    // and timers holding an older value do nothing.
    private var gen = 0
    private var ws: WebSocket? = null
    private var opening = false
    private var openingAt = 0L
    private var loggedIn = false
    private var lastRecvAt = 0L
    private var failCount = 0            // 连续未登录成功就断开的次数（登录成功清零）
    private var loginF: ScheduledFuture<*>? = null
    private var heartF: ScheduledFuture<*>? = null
    private var pongF: ScheduledFuture<*>? = null
    private var reconnectF: ScheduledFuture<*>? = null
    // Holds once-only wrappers created by onWake; finishWake drains the whole list, and the 10 s
    // fallback removes single entries.
    private val wakeWaiters = ArrayList<() -> Unit>()

    // —— 跨线程可读 ——
    @Volatile var connected = false
        private set
    @Volatile var isRunning = false
        private set
    @Volatile var currentParams: ImParams? = null
        private set

    // ============ 公开 API（任意线程安全）============

    /** 启动/保持在线。同参幂等；参数不同先停后启。已断线则立刻动手（不傻等退避）。 */
    fun start(p: ImParams) = post {
        // True only when already running with equal params; then failCount is kept and a reconnect
        // starts only if neither connected nor opening.
        val samePending = running && p == params
        params = p; currentParams = p
        running = true; isRunning = true
        if (samePending) { if (!connected && !opening) restartNow(); return@post }
        failCount = 0
        restartNow()
    }

    /** 就地写回新令牌（续期/刷新），不掉线、不重置代号。 */
    fun updateTokens(access: String, refresh: String) = post {
        // Ignored after stop; the new access token is used from the next connect, because the
        // login frame has already been sent.
        val cur = params ?: return@post
        params = cur.copy(accessToken = access, refreshToken = refresh); currentParams = params
    }

    /** 停止；取消重连/计时器、清空唤醒等待；不触发 onClosed。 */
    fun stop() = post {
        running = false; isRunning = false; params = null; currentParams = null
        // gen is incremented before teardown so that close events from the closed socket are
        // discarded.
        gen++; teardown(); setState(false); finishWake()
    }

    /** 没在线就立刻重连，不改"该不该开"决策。 */
    fun kick() = post {
        if (!running || connected || opening) return@post
        failCount = 0; restartNow()
    }

    /** 运行中时断开当前连接并立刻重连。 */
    fun forceReconnect() = post {
        if (!running) return@post
        teardown(); setState(false)
        failCount = 0; restartNow()
    }

    /**
     * 探测既有连接：已连上则立即发心跳，按 [timeoutMs] 等 pong。
     * 回调 true＝已连上，false＝未连上。
     */
    fun probe(timeoutMs: Long, cb: (Boolean) -> Unit) = post {
        if (running && connected && ws != null) {
            // The pending heartbeat is cancelled so that only this probe's pong timer runs;
            // cb(true) reports the current state before any pong, and a missed pong later closes
            // through onClosed.
            heartF?.cancel(false); sendHeartbeat(timeoutMs); cb(true)
        } else cb(false)
    }

    /**
     * 唤醒：等连接确认在线（或判死）后回调，最多等 10s；未运行则立即回调。
     * done 在调度线程触发，消费端须自行切回自己的线程。
     */
    fun onWake(done: () -> Unit) = post {
        val cb: () -> Unit = {
            try { done() } catch (_: Exception) {}   // 吞掉消费端异常，不影响其它等待者
        }
        if (!running) { cb(); return@post }
        // The called flag lets the consumer run at most once, whether finishWake or the fallback
        // releases it.
        var called = false
        val once: () -> Unit = { if (!called) { called = true; cb() } }
        wakeWaiters.add(once)
        // 兜底：10s 后仍在等待则直接回调。
        exec.schedule({ post { if (wakeWaiters.remove(once)) once() } }, 10_000, TimeUnit.MILLISECONDS)
        when {
            connected -> { heartF?.cancel(false); sendHeartbeat(pongTimeoutMs) } // 已连上：主动 ping 确认，不退避
            // An open attempt younger than 15 s is left to finish; an older one is restarted.
            opening && clock() - openingAt < 15_000 -> Unit
            else -> { failCount = 0; restartNow() }
        }
    }

    /** 进程终结；返回被取消的任务。 */
    fun shutdown(): List<Runnable> = exec.shutdownNow()

    // ============ 内部（仅在 exec 线程）============

    private fun post(block: () -> Unit) {
        // Errors thrown by block are logged instead of escaping the task; after shutdown, execute
        // rejects the work and it is dropped.
        try {
            exec.execute {
                try {
                    block()
                } catch (t: Throwable) {
                    log("内部错误：${Errors.friendly(t)}")
                }
            }
        } catch (_: RejectedExecutionException) { /* 已 shutdown */ }
    }

    // When the timer fires it re-posts block as a new task, so block runs after work already
    // queued and gets the same error handling.
    private fun schedule(ms: Long, block: () -> Unit): ScheduledFuture<*> =
        exec.schedule({ post(block) }, ms, TimeUnit.MILLISECONDS)

    // gen is incremented before teardown, so the old socket's callbacks are ignored.
    private fun restartNow() {
        gen++
        teardown()
        connect(gen)
    }

    private fun connect(g: Int) {
        var p = params ?: return
        if (!running) return
        opening = true; openingAt = clock()
        // With exp 30 s away (under 60 s) the token is refreshed synchronously on exec first; a
        // token that cannot be decoded gives null and skips the refresh.
        val exp = jwtExpireAtMs(p.accessToken)
        if (exp != null && exp - clock() < 60_000) {
            val r = api.refresh(p.apiBase, p.refreshToken)
            when (r) {
                is ImTokenApi.Result.Ok -> {
                    if (g != gen || !running) return
                    p = p.copy(
                        accessToken = r.accessToken,
                        refreshToken = r.refreshToken.ifEmpty { p.refreshToken },
                    )
                    params = p; currentParams = p
                    try { listener.onTokens(p.accessToken, p.refreshToken) } catch (_: Exception) {}
                }
                is ImTokenApi.Result.Rejected -> {
                    if (g != gen) return
                    log("小微信登录已失效")
                    // A rejected refresh stops the core much as stop does, but reports through
                    // onAuthLost and schedules no reconnect.
                    running = false; isRunning = false; opening = false; setState(false); finishWake()
                    try { listener.onAuthLost(r.message) } catch (_: Exception) {}
                    return
                }
                ImTokenApi.Result.NetError -> {} // 网络错误：仍用旧 token 试连
            }
        }
        if (g != gen || !running) return
        val request = try {
            Request.Builder().url(p.wsUrl).build()
        } catch (e: Exception) {
            opening = false; log("小微信地址无效"); return
        }
        // Reset so that a close before the login reply counts as a failure in onClosed.
        loggedIn = false
        val token = p.accessToken
        // 连接超时 12s，其余沿用共享客户端的设置。
        ws = Http.client.newBuilder().connectTimeout(12, TimeUnit.SECONDS).build()
            .newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = post {
                    // A socket from an older generation closes itself.
                    if (g != gen) { webSocket.cancel(); return@post }
                    opening = false
                    send(JSONObject().put("cmd", 0).put("data", JSONObject().put("accessToken", token)))
                    // With the defaults, the login timer fires after 10 000 + 1 000 = 11 000 ms;
                    // without a cmd 0 reply by then it is handled as a close.
                    loginF?.cancel(false); loginF = schedule(loginTimeoutMs + graceMs) {
                        if (g != gen || loggedIn) return@schedule
                        log("小微信登录超时"); onClosed(g)
                    }
                }
                override fun onMessage(webSocket: WebSocket, text: String) = post { if (g == gen) onData(g, text) }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Replies with normal close code 1000 to finish the closing handshake, then
                    // handles it like a close.
                    webSocket.close(1000, null); post { if (g == gen) onClosed(g) }
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post { if (g == gen) onClosed(g) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = post {
                    if (g != gen) return@post
                    log("小微信连接失败：${Errors.friendly(t)}")
                    onClosed(g)
                }
            })
    }

    private fun onData(g: Int, text: String) {
        lastRecvAt = clock()
        // Text that is not JSON still updates lastRecvAt but is otherwise dropped.
        val msg = try { JSONObject(text) } catch (_: Exception) { return }
        when (msg.optInt("cmd", -1)) {
            0 -> {
                loggedIn = true; failCount = 0; loginF?.cancel(false); setState(true)
                // The first heartbeat goes out right after login; each pong then schedules the
                // next one heartbeatMs later.
                heartF?.cancel(false); sendHeartbeat(pongTimeoutMs)
                finishWake()
            }
            1 -> {
                pongF?.cancel(false); scheduleHeartbeat(heartbeatMs)
                finishWake() // pong＝连接确认在线，放行唤醒等待者
            }
            2 -> {
                // A cmd 2 frame ends running just as stop does, and the frame is then passed to
                // the listener.
                running = false; isRunning = false; gen++; teardown(); setState(false); finishWake()
                listener.onFrame(text)
            }
            else -> listener.onFrame(text)
        }
    }

    private fun scheduleHeartbeat(ms: Long) {
        heartF?.cancel(false)
        val g = gen
        // The captured gen makes a heartbeat scheduled for an older connection do nothing.
        heartF = schedule(ms) { if (g == gen && connected) sendHeartbeat(pongTimeoutMs) }
    }

    private fun sendHeartbeat(timeoutMs: Long) {
        val g = gen; val at = clock()
        send(JSONObject().put("cmd", 1).put("data", JSONObject()))
        // With the defaults the pong timer fires after 15 000 + 1 000 = 16 000 ms.
        pongF?.cancel(false); pongF = schedule(timeoutMs + graceMs) {
            if (g != gen) return@schedule
            // 任何入站帧都会刷新 lastRecvAt：期间收到过帧就不算超时。
            if (lastRecvAt > at) scheduleHeartbeat(heartbeatMs) else { log("小微信心跳超时"); onClosed(g) }
        }
    }

    private fun onClosed(g: Int) {
        if (g != gen) return
        // Only closes before a login reply count; a login reply resets failCount in onData.
        if (!loggedIn) failCount++
        // gen is bumped so the close events that teardown triggers on this socket are ignored.
        gen++; teardown(); setState(false)
        if (!running) { finishWake(); return }
        if (wakeWaiters.isNotEmpty()) finishWake() // 连接断了：先放行唤醒等待者
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        reconnectF?.cancel(false)
        if (!running) return
        // failCount 0 or 1 maps to index 0 (1 000 ms), 3 maps to index 2 (5 000 ms), and 9 clamps
        // to index 5 (30 000 ms); jitter adds 0 to 999 ms on top.
        val idx = (failCount - 1).coerceIn(0, delays.size - 1)
        val d = delays[idx] + (if (jitterMs > 0) Random.nextInt(jitterMs) else 0)
        val g = gen
        reconnectF = schedule(d) { if (g == gen && running) restartNow() }
    }

    private fun send(m: JSONObject) {
        try {
            ws?.send(m.toString())
        } catch (e: Exception) { /* 发送失败忽略 */ }
    }

    private fun teardown() {
        loginF?.cancel(false); heartF?.cancel(false); pongF?.cancel(false); reconnectF?.cancel(false)
        loginF = null; heartF = null; pongF = null; reconnectF = null
        opening = false; loggedIn = false
        val w = ws; ws = null
        // close starts a graceful close and cancel drops the socket at once; any callbacks that
        // follow carry an old gen.
        try { w?.close(1000, null) } catch (_: Exception) {}
        try { w?.cancel() } catch (_: Exception) {}
    }

    private fun finishWake() {
        if (wakeWaiters.isEmpty()) return
        // The list is copied and cleared before any callback runs, so new waiters added during the
        // callbacks are kept for the next release.
        val waiters = ArrayList(wakeWaiters); wakeWaiters.clear()
        waiters.forEach { it.invoke() }
    }

    private fun setState(c: Boolean) {
        // The listener hears onState only on real transitions.
        if (c == connected) return
        connected = c
        try { listener.onState(c) } catch (_: Exception) {}
    }

    private fun log(m: String) {
        try { listener.onLog(Scrub.address(m)) } catch (_: Exception) {} // ws 地址脱敏
    }

    companion object {
        /** base64url 解码（兼容标准 base64 的 '+'、'/' 与补位 '='）。 */
        fun b64url(s: String): ByteArray {
            // Each character adds 6 bits to buf, and a byte is written whenever 8 or more bits are
            // pending; the 0xFFFFFF mask keeps buf within 24 bits, and fewer than 8 trailing bits
            // are dropped, so two characters give 12 bits and one byte out. A character outside
            // ALPHA fails require and throws.
            val out = ByteArrayOutputStream()
            var buf = 0; var bits = 0
            for (ch in s.replace('+', '-').replace('/', '_').trimEnd('=')) {
                val v = ALPHA.indexOf(ch)
                require(v >= 0)
                buf = ((buf shl 6) or v) and 0xFFFFFF; bits += 6
                if (bits >= 8) { bits -= 8; out.write((buf shr bits) and 0xFF) }
            }
            return out.toByteArray()
        }

        private const val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

        /** 解 JWT payload 的 exp → 毫秒；失败 null。 */
        fun jwtExpireAtMs(token: String): Long? = try {
            // The payload is the second dot-separated segment, and a missing segment throws and
            // returns null; exp is in seconds, so it is multiplied by 1000, and an absent or zero
            // exp returns null.
            val seg = token.split('.')[1]
            val exp = JSONObject(String(b64url(seg))).optLong("exp", 0)
            if (exp > 0) exp * 1000 else null
        } catch (_: Exception) { null }
    }
}
