/*
 * Keeps one WebSocket to a customer-service server alive on a single daemon executor, to which
 * every public call and every socket callback is posted, so the private fields need no locks and
 * only the @Volatile fields are read from other threads. Each connection attempt captures the
 * current gen value, and restart, onClosed and stop bump gen, so late callbacks from older sockets
 * see a mismatch and do nothing. After onOpen the core authenticates, sends periodic heartbeats
 * and arms a watchdog that each incoming frame rearms. A close, a failure or a watchdog timeout
 * goes through onClosed, which schedules a backoff reconnect unless stopped or rejected.
 */
package com.evvano.keepalive.core

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * 纯 JVM 的内部客服 WebSocket 状态机(无 Android 依赖)。
 * - 业务心跳(默认 10s)+ 看门狗(默认 15s 无任何数据即重连)
 * - 指数退避重连(1s→2s→4s… 封顶 10s)
 * - onWake:唤醒时查岗 —— WS 在则发心跳探测延迟,久无数据或已断则立刻重连,回调最迟 wakeMaxMs 后兑现
 * - 服务端 cmd=10 拒绝 → 标记 rejected 停止重连
 * 单线程执行器串行化全部状态变更,对外 onState/onLog/onFrame 统一转发到回调(调用方自行切线程)。
 */
class KfSocketCore(
    private val listener: KfListener,
    private val heartbeatMs: Long = 10_000,
    private val watchdogMs: Long = 15_000,
    private val wakeMaxMs: Long = 10_000,
    private val clock: () -> Long = System::currentTimeMillis
) {
    /**
     * One thread runs posted blocks one at a time in submission order, and being a daemon it does
     * not keep the JVM alive.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "kf-ws").apply { isDaemon = true }
    }

    // 以下字段仅在 exec 线程读写
    private var params: KfParams? = null
    private var running = false
    private var rejected = false
    private var ws: WebSocket? = null
    /**
     * Generation counter: callbacks and timers carry the value current when they were created and
     * act only if it still matches.
     */
    private var gen = 0
    /**
     * Set from connect until onOpen, a bad URL or teardown; with connectStartedAt it lets onWake
     * treat an attempt older than 12 s as stuck.
     */
    private var opening = false
    private var connectStartedAt = 0L
    /**
     * Backoff exponent for scheduleReconnect, reset to 0 by start, kick, onWake and a successful
     * auth reply.
     */
    private var attempt = 0
    /**
     * Limits onClosed to one immediate reconnect per wake round; finishWake clears it.
     */
    private var wakeRetried = false
    private val wakeWaiters = mutableListOf<() -> Unit>()
    /**
     * Time of the last open or received frame, used by onWake to spot a socket that has gone
     * silent.
     */
    private var lastDataAt = 0L
    private var reconnectF: ScheduledFuture<*>? = null
    private var heartbeatF: ScheduledFuture<*>? = null
    private var watchdogF: ScheduledFuture<*>? = null

    // 仪表盘状态读取点(外部读,内部写但 @Volatile 保证可见)
    @Volatile var isRunning = false; private set
    @Volatile var connected = false; private set
    @Volatile var latencyMs: Int? = null; private set
    @Volatile var currentParams: KfParams? = null; private set

    /**
     * With the same params while running and not rejected, this only kicks, which does nothing
     * when connected or already opening; otherwise it replaces params, clears rejected and
     * backoff, and restarts.
     */
    fun start(p: KfParams) = post {
        if (running && !rejected && p == params) {
            kickInternal()
            return@post
        }
        params = p; currentParams = p
        running = true; isRunning = true; rejected = false; attempt = 0; restart()
    }

    fun stop() = post {
        running = false; isRunning = false; params = null; currentParams = null
        // Bumping gen before teardown makes the closed socket's callbacks and queued timers stale,
        // and finishWake releases waiters so none has to wait for the wakeMaxMs timeout.
        gen++; teardown(); setState(false, null); finishWake()
    }

    /** 离线且没在连时立刻建一条连接 */
    fun kick() = post { kickInternal() }

    /**
     * 唤醒回调:
     * - WS 在但 watchdogMs 内无数据:认定已死,强制重连
     * - WS 在:发一条心跳帧探测延迟
     * - WS 未连且不在建连中(或建连已超 12s):立刻重连
     * 回调最迟在 wakeMaxMs 后兑现(定时兜底);未运行或已被拒时立即兑现。
     */
    fun onWake(done: () -> Unit) = post {
        if (!running || rejected) { try { done() } catch (_: Exception) {}; return@post }
        // 回调最多触发一次:正常由 finishWake 兑现,wakeMaxMs 后定时兜底,只送第一个
        var delivered = false
        val wrapped: () -> Unit = {
            if (!delivered) {
                delivered = true
                try { done() } catch (_: Exception) {}
            }
        }
        wakeWaiters.add(wrapped)
        // The timeout posts back to exec so the list is touched only on its own thread; if
        // finishWake already removed the waiter, remove returns false and nothing runs.
        exec.schedule({
            post { if (wakeWaiters.remove(wrapped)) wrapped() }
        }, wakeMaxMs, TimeUnit.MILLISECONDS)
        val now = clock()
        when {
            // Example: with watchdogMs 15000 and the last frame 20 s ago, the socket is restarted
            // even though connected is still true.
            connected && now - lastDataAt > watchdogMs ->
                { log("唤醒：内部客服久无数据，重连"); attempt = 0; restart() }
            connected -> sendHeartbeat()
            // An attempt younger than 12 s, the same as the connect timeout, is left alone; the
            // waiter is served by the auth reply or by the close.
            opening && now - connectStartedAt < 12_000 -> { }
            else -> { attempt = 0; restart() }
        }
    }

    /**
     * Pending tasks are dropped, and later post calls hit RejectedExecutionException and are
     * ignored, so stop cannot run after this.
     */
    fun shutdown(): List<Runnable> = exec.shutdownNow()

    private fun post(block: () -> Unit) {
        // A throwable from block is logged, so it does not reach the executor.
        try { exec.execute { try { block() } catch (e: Throwable) { log("内部错误：" + Errors.friendly(e)) } } }
        catch (_: RejectedExecutionException) { /* 已 shutdown */ }
    }

    /**
     * Timed blocks are posted again so they get the same error handling as post.
     */
    private fun schedule(ms: Long, block: () -> Unit): ScheduledFuture<*> =
        exec.schedule({ post(block) }, ms, TimeUnit.MILLISECONDS)

    private fun kickInternal() {
        if (!running || rejected || connected || opening) return
        attempt = 0
        restart()
    }

    /**
     * gen is bumped before teardown so the old socket's close events are stale, then connect runs
     * with the new value.
     */
    private fun restart() { gen++; teardown(); connect(gen) }

    private fun connect(g: Int) {
        val p = params ?: return
        if (!running) return
        opening = true
        connectStartedAt = clock()
        // A malformed URL makes the builder throw; no reconnect is scheduled, so only start, kick
        // or onWake will try again.
        val request = try { Request.Builder().url(p.url).build() } catch (e: Exception) {
            opening = false; log("内部客服地址无效"); return
        }
        // Each attempt derives a client from the shared Http.client with a 12 s connect timeout.
        ws = Http.client.newBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .build()
            .newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(w: WebSocket, response: Response) = post {
                    if (g != gen) { w.cancel(); return@post }
                    opening = false
                    // Sending auth does not mark the core online; that waits for the cmd 0 reply
                    // with code 200 in onData.
                    val auth = JSONObject().put("cmd", 0).put("type", 1).put("id", p.username)
                        .put("agentSessionToken", p.token).put("conversationId", p.conversationId)
                    send(auth)
                    // Silence is measured from the open, so the watchdog and onWake do not treat a
                    // fresh socket as dead.
                    lastDataAt = clock()
                    resetWatchdog(g)
                    heartbeatF?.cancel(false)
                    // Each tick posts and checks gen, so a timer left over from a superseded
                    // connection sends nothing.
                    heartbeatF = exec.scheduleAtFixedRate({ post { if (g == gen) sendHeartbeat() } },
                        heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS)
                }

                override fun onMessage(w: WebSocket, text: String) = post {
                    if (g == gen) onData(g, text)
                }

                // Runs on the OkHttp thread: answers the close with code 1000 there, then handles
                // the closure on exec.
                override fun onClosing(w: WebSocket, code: Int, reason: String) {
                    w.close(1000, null)
                    post { if (g == gen) onClosed(g) }
                }

                override fun onClosed(w: WebSocket, code: Int, reason: String) = post { if (g == gen) onClosed(g) }

                override fun onFailure(w: WebSocket, t: Throwable, response: Response?) = post {
                    if (g != gen) return@post
                    log("内部客服连接失败：" + Errors.friendly(t)); onClosed(g)
                }
            })
    }

    private fun onData(g: Int, text: String) {
        lastDataAt = clock()
        resetWatchdog(g)
        // Non-JSON text still counts as data for the watchdog, but it is neither handled nor
        // passed to onFrame.
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optInt("cmd", -1)) {
            // cmd=1:心跳回包(发出的 t 原样回显 → 往返延迟),不转发给 onFrame
            1 -> {
                // Example: heartbeat sent with t=1000 and echoed back at clock 1045 gives latency
                // 45; coerceAtLeast keeps a clock step backwards from going negative.
                if (m.has("t")) setState(true, (clock() - m.optLong("t")).coerceAtLeast(0).toInt())
                finishWake()
                return
            }
            // cmd=0:认证回执,code=200 → 在线
            0 -> {
                if (m.optInt("code", 0) == 200) {
                    // A drop after a successful auth starts backoff again at 1 s.
                    attempt = 0
                    setState(true, latencyMs)
                    finishWake()
                }
            }
            // cmd=10:服务端拒绝(账号被顶下线)→ 标 rejected 停止重连
            10 -> {
                // With running false, scheduleReconnect and kickInternal do nothing until start is
                // called again.
                rejected = true; running = false; isRunning = false
                teardown(); setState(false, null); finishWake()
            }
            // cmd=2:服务端推送消息 → 回 {cmd:11, msgId} 收条(优先 data.id,其次 data.clientMsgId)
            2 -> {
                val id = m.optJSONObject("data")?.let { (it.opt("id")?.takeIf { v -> v != JSONObject.NULL })
                    ?: it.opt("clientMsgId")?.takeIf { v -> v != JSONObject.NULL } }
                if (id != null) {
                    val payload = JSONObject().put("cmd", 11).put("msgId", id.toString())
                    send(payload)
                }
            }
        }
        // Every parsed frame except the cmd 1 heartbeat reply reaches onFrame, including cmd 2 and
        // cmd 10.
        listener.onFrame(text)
    }

    private fun onClosed(g: Int) {
        if (g != gen) return
        // gen is bumped so the close events that teardown triggers on this socket are ignored.
        gen++; teardown(); setState(false, null)
        if (!running || rejected) { finishWake(); return }
        // 唤醒等待中发现连接断开 → 立刻重连一次把状态喂给等待方(每轮唤醒只重试一次)
        if (wakeWaiters.isNotEmpty() && !wakeRetried) {
            wakeRetried = true
            // This skips backoff and leaves attempt unchanged; teardown has already run above.
            connect(++gen)
            return
        }
        finishWake()
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        reconnectF?.cancel(false)
        if (!running) return
        // Example: attempt 0 gives 1 s, 1 gives 2 s, 2 gives 4 s, 3 gives 8 s, and 4 or more gives
        // 16 s, capped to 10 s.
        val delay = minOf(10_000L, 1000L shl minOf(attempt, 4))
        attempt++
        val g = gen
        // The captured gen makes a reconnect do nothing once another restart or stop has run.
        reconnectF = schedule(delay) { if (g == gen && running) restart() }
    }

    private fun resetWatchdog(g: Int) {
        watchdogF?.cancel(false)
        // One-shot timer rearmed by each frame; when it fires, the silent socket is handled like a
        // close, which leads into the normal reconnect path.
        watchdogF = schedule(watchdogMs) {
            if (g == gen) {
                log("内部客服 ${watchdogMs / 1000} 秒无数据，重连")
                onClosed(g)
            }
        }
    }

    /**
     * t carries the local clock so that the cmd 1 echo yields the round-trip time.
     */
    private fun sendHeartbeat() { send(JSONObject().put("cmd", 1).put("t", clock())) }

    private fun send(m: JSONObject) {
        try { ws?.send(m.toString()) } catch (_: Exception) { }
    }

    private fun teardown() {
        heartbeatF?.cancel(false); watchdogF?.cancel(false); reconnectF?.cancel(false)
        heartbeatF = null; watchdogF = null; reconnectF = null
        opening = false
        // ws is cleared first so later sends are dropped; cancel follows close so the connection
        // goes without waiting for the close handshake.
        val w = ws; ws = null
        try { w?.close(1000, null) } catch (_: Exception) { }
        try { w?.cancel() } catch (_: Exception) { }
    }

    /** 兑现本轮唤醒的所有等待方 */
    private fun finishWake() {
        wakeRetried = false
        if (wakeWaiters.isEmpty()) return
        // The list is copied and emptied before any callback runs.
        val fns = ArrayList(wakeWaiters)
        wakeWaiters.clear()
        fns.forEach { it() }
    }

    private fun setState(c: Boolean, l: Int?) {
        // An unchanged state is not reported again, so repeated heartbeat replies with the same
        // latency do not call onState.
        if (c == connected && l == latencyMs) return
        connected = c; latencyMs = l
        try { listener.onState(c, l) } catch (_: Exception) { }
    }

    /**
     * Messages pass through Scrub.address before reaching onLog, and listener exceptions are
     * swallowed.
     */
    private fun log(m: String) { try { listener.onLog(Scrub.address(m)) } catch (_: Exception) { } }
}
