/*
 * Runs one realtime MQTT channel end to end: it fetches connection parameters from the API, opens
 * a transport, performs CONNECT, CONNACK, SUBSCRIBE and SUBACK, then keeps the link alive with
 * single-flight heartbeats, and reconnects with backoff, on expiry or on wake. Public entry points
 * only post closures to the single exec thread, blocking calls run on io and post their results
 * back, and every result carries the gen it was started under. Incoming publishes are routed
 * either to heartbeat-ack handling or to the listener, and site messages are acknowledged in
 * deduplicated batches through the API. Phase, RTT and counters are republished as volatile
 * snapshots after each change.
 */
package com.evvano.keepalive.core

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.random.Random
import org.json.JSONObject

/**
 * 实时通道核心。
 *
 * 设计纪律：
 *  - 全部状态变更与事件处理集中在单线程 [exec] 上，消除状态机竞态。
 *  - 所有外部输入（API 响应、socket 字节、定时器、网络/屏幕变更、probe/唤醒）一律 post 到 [exec]。
 *  - 阻塞 I/O（HTTP、socket 连接）跑在独立 [io] 线程，结果回投 [exec]。
 *  - 主动收口用 gen 单调递增（每次生命周期变更 ++）；回调携带快照 gen 与当前不等即丢弃。
 *  - [listener] 回调在 exec 上触发。
 */
class RealtimeCore(
    private val api: RealtimeApi,
    private val listener: RealtimeListener,
    val config: RtConfig = RtConfig(),
    private val transportFactory: (BrokerEndpoint, Long) -> Transport = { ep, to ->
        if (ep.websocket) WsTransport(ep.url, to) else TcpTransport(ep.host, ep.port, ep.tls, to.toInt())
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // ─── 线程 ──────────────────────────────────────────────────────────────────
    private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "kf-rt").apply { isDaemon = true } }
    // Cached pool: bootstrap and batchAck calls each take their own thread, so a slow ack upload
    // never delays a connect.
    private val io = Executors.newCachedThreadPool { r -> Thread(r, "kf-rt-io").apply { isDaemon = true } }

    // Any throwable from the block is logged as a flagged entry instead of killing the single exec
    // thread, which would stall every later event.
    private fun post(block: () -> Unit) {
        try {
            exec.execute { try { block() } catch (t: Throwable) { log("error", "内部错误：" + Errors.friendly(t), true) } }
        } catch (e: RejectedExecutionException) { /* shutdown 之后丢弃 */ }
    }

    // Same error shielding as post, but the task is delayed and a handle is returned so the caller
    // can cancel it.
    private fun schedule(delayMs: Long, block: () -> Unit): ScheduledFuture<*> =
        exec.schedule(Runnable { try { block() } catch (t: Throwable) { log("error", "内部错误：" + Errors.friendly(t), true) } },
            delayMs, TimeUnit.MILLISECONDS)

    // ─── 会话 / 状态 ───────────────────────────────────────────────────────────
    private var session: RealtimeSession? = null

    /**
     * 当前会话的只读快照（任意线程可读）。
     * 显式结束 / 退出登录 → null。
     */
    @Volatile var currentSession: RealtimeSession? = null
        // Written only on exec, alongside session, so readers on other threads see either the old
        // or the new session and never a partial one.
        private set

    // True from start until stopInternal; most entry points and timers bail out early when it is
    // false.
    private var running = false

    private var gen = 0               // 生命周期代号，每次主动变更 ++（回调快照比对它收口）
    private var connectingGen = -1    // 正在连接的 gen；connecting 且 gen 相同则幂等返回
    private var connecting = false

    private var attempt = 0           // 重连尝试序号（用于退避档位）
    // Counts every scheduled backoff retry for the stats and is never reset, unlike attempt.
    private var reconnects = 0
    // Counts heartbeat-ack timeouts for the stats.
    private var heartbeatTimeouts = 0
    private var rtt: Int? = null      // 心跳 RTT（最近 3 次的中位数）
    private var rttSamples = ArrayList<Int>()
    private var lastAckAt: Long? = null
    private var lastConnectedAt: Long? = null  // 连接（订阅确认）成功的时刻。"活着"的下限（见 lastAlive）
    private var brokerHost: String? = null
    private var error: String? = null
    private var phase: Phase = Phase.idle
    private var since = 0L

    // 网络 / 屏幕
    private var netOnline: Boolean? = null   // null = 未知（等首次事件）
    private var foreground = true
    private var screenOn = true

    // 调度句柄
    private var hbF: ScheduledFuture<*>? = null
    private var ackF: ScheduledFuture<*>? = null
    private var recF: ScheduledFuture<*>? = null
    private var renewF: ScheduledFuture<*>? = null
    private var stageF: ScheduledFuture<*>? = null
    private var ackFlushF: ScheduledFuture<*>? = null
    private var ackFlushInFlight = false

    // probe / wake 等待者
    private var probeWaiters = ArrayList<(Boolean) -> Unit>()
    /** 唤醒等待者：连接结果或心跳应答后统一完成。 */
    private var wakeWaiters = ArrayList<() -> Unit>()

    // MQTT 会话态
    private var transport: Transport? = null
    private val parser = MqttParser()
    private var currentClientId = ""
    private var currentQos = 1                      // 来自 bootstrap 的 qos，默认 1
    private var pid = 0                             // 报文 packetId 计数
    private var subPacketId = 0                     // 主订阅报文的 packetId（与 SUBACK 比对）
    private var heartbeatSeq = 0                    // 心跳 requestId 序列号
    private var topic: String? = null
    private var hbTopic: String? = null
    private var ackTopic: String? = null
    private var broadcastTopic: String? = null
    // requestId of the heartbeat in flight; non-null blocks a second heartbeat and is cleared by a
    // matching ack or by teardown.
    private var pendingRequestId: String? = null
    private var pendingSentAt = 0L

    // 批量回 ack
    private val ackQ = LinkedHashSet<Long>()       // 保插入序，分批时老消息先 ack
    // Insertion-ordered map that drops its oldest entry once size exceeds 500, so only the 500
    // most recently queued message ids are remembered for deduplication.
    private val recentAcked = object : LinkedHashMap<Long, Boolean>(64, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Boolean>?) = size > 500
    }

    // ─── 公开查询 ──────────────────────────────────────────────────────────────
    @Volatile var status: RtStatus = RtStatus(Phase.idle, null, null, clock())
        private set
    // Rebuilt together with status in publishStatus, so both reflect the same moment.
    @Volatile var stats: RtStats = RtStats(null, null, 0, 0, null)
        private set
    // Guarded by its own lock, because logs() may be called from any thread while log() runs on
    // exec.
    private val logBuf = ArrayList<RtLog>()
    fun logs(): List<RtLog> = synchronized(logBuf) { ArrayList(logBuf) }

    // ─── 外部入口（任意线程，统一 post）────────────────────────────────────────

    /**
     * 启动或更新会话。已运行且同一登录 → 仅更新引用不重连；
     * 已运行但换号 → 立即重连；未运行 → 开始连接。
     */
    fun start(s: RealtimeSession) = post {
        // When sameLogin holds, only the reference is swapped, so a refreshed token for the same
        // login keeps the live connection.
        val cur = session
        if (running && s.sameLogin(cur)) { session = s; currentSession = s; publishStatus(); return@post }
        session = s; currentSession = s
        // 非同一登录：上一登录的待回 ack 与去重记录作废
        synchronized(ackQ) { ackQ.clear() }; recentAcked.clear()
        if (running) {
            // 换号：立即重连
            reconnectNowInternal()
            return@post
        }
        running = true; attempt = 0
        log("start", "开始连接实时通道")
        startConnect()
    }

    /** 业务线路切换：令牌 / 地址换新，重连到新线路。 */
    fun updateSession(apiBaseUrl: String, token: String, lineLabel: String?) = post {
        val s = session ?: return@post
        val next = s.copy(apiBaseUrl = apiBaseUrl, token = token, lineLabel = lineLabel ?: s.lineLabel)
        session = next; currentSession = next
        log("line", "业务线路已切换，重新连接")
        if (running) reconnectNowInternal()
    }

    /** 显式结束（退出登录 / 用户点断开）：释放连接 + 置空凭据。 */
    fun stop(reason: String = "已断开（退出登录）") = post { stopInternal(reason) }

    /** 主动重连。 */
    fun reconnectNow() = post { reconnectNowInternal() }

    /**
     * 探测：已连接则补一发心跳，否则立即重连。
     * 回调 true = timeoutMs 内收到心跳应答；未运行或超时为 false。
     */
    fun probe(timeoutMs: Long, cb: (Boolean) -> Unit) = post {
        // A stopped core answers immediately instead of registering a waiter that nothing would
        // complete.
        if (!running) { cb(false); return@post }
        var done = false
        val waiter: (Boolean) -> Unit = { ok -> if (!done) { done = true; cb(ok) } }
        probeWaiters.add(waiter)
        // The timeout fires false only if the waiter is still registered; completeProbes clears
        // the list first, so a waiter is answered at most once either way.
        exec.schedule(Runnable { if (probeWaiters.remove(waiter)) waiter(false) }, timeoutMs, TimeUnit.MILLISECONDS)
        if (phase == Phase.connected) sendHeartbeat() else reconnectNowInternal()
    }

    /** 前台 / 后台切换（驱动心跳节奏）。 */
    fun setForeground(fg: Boolean) = post {
        // The interval depends on both foreground and screen state, so any change re-arms the
        // pending heartbeat timer.
        val was = foreground; foreground = fg
        rescheduleHeartbeat()
        if (fg && !was) resume("回到前台")
    }

    /** 屏幕亮灭。 */
    fun setScreen(on: Boolean) = post {
        val was = screenOn; screenOn = on
        rescheduleHeartbeat()
        if (on && !was) resume("亮屏")
    }

    /** 网络可用性变化（断网暂停 / 网络变化立即重连）。 */
    fun onNetwork(online: Boolean) = post {
        // prev is null before the first network event, so a first online report does not force a
        // reconnect of a connection that is already being set up.
        val prev = netOnline; netOnline = online
        if (!running) return@post
        if (!online) {
            log("network", "网络已断开", true)
            // Bumping gen first makes late transport callbacks and timers from the dropped link
            // ignore themselves. No reconnect is scheduled here, because scheduleReconnect also
            // refuses while offline.
            gen++; cancelTimers(); teardown(); connecting = false
            setPhase(Phase.disconnected, "网络不可用")
            finishWake()
        } else if (prev != null) {
            log("network", "网络已变化，立即重连")
            reconnectNowInternal()
        }
    }

    /**
     * 唤醒。先登记 waiter 再分派，done 只触发一次，最迟 wakeMaxMs 后触发：
     *  - 连接凭证到期 → 立即重连
     *  - 已连接且最近确认在 wakeFreshMs 内 → 直接 done
     *  - 已连接但久未确认且无心跳在途 → 补一发心跳
     *  - 未连接（或连接中已超时）→ 立即重连
     */
    fun onWake(reason: String, done: () -> Unit) = post {
        // fired guards against the two completion paths, finishWake and the wakeMaxMs timeout,
        // both calling done; exceptions from done are swallowed so they cannot break exec.
        var fired = false
        val waiter: () -> Unit = { if (!fired) { fired = true; try { done() } catch (_: Exception) {} } }
        if (!running) { waiter(); return@post }
        wakeWaiters.add(waiter)
        // The waiter is registered before any branch runs, so a connection that succeeds or fails
        // synchronously still completes it.
        exec.schedule(Runnable { if (wakeWaiters.remove(waiter)) waiter() }, config.wakeMaxMs, TimeUnit.MILLISECONDS)
        val now = clock()
        val renew = renewAt
        // renewAt is checked first, so an overdue credential is replaced even when the link looks
        // healthy.
        if (renew != null && now >= renew) {
            log("renew", "连接凭证即将到期，换新凭证重连")
            reconnectNowInternal()
        } else if (phase == Phase.connected) {
            val alive = lastAlive()
            if (alive != null && now - alive <= config.wakeFreshMs) {
                finishWake()
            } else if (pendingRequestId == null) {
                sendHeartbeat()
            }
            // 已有心跳在途：等其应答或超时
        } else if (!connecting || now - connectStartedAt >= config.connectTimeoutMs) {
            // This also covers a connect that has been pending at least connectTimeoutMs, because
            // that attempt is treated as stuck.
            log("wake", "$reason：连接不在，立即重连")
            reconnectNowInternal()
        }
        // 连接中且未超时：waiter 已登记，等待该次连接结果
    }

    fun shutdown() {
        // The link is closed and probe/wake waiters are released on exec first. After this, post()
        // silently drops work and schedule() would throw RejectedExecutionException.
        try { exec.submit { gen++; cancelTimers(); teardown(); completeProbes(false); finishWake() }.get() } catch (_: Exception) {}
        // The io threads are interrupted too, so an in-flight bootstrap or batchAck may finish,
        // but its posted result is dropped.
        exec.shutdownNow(); io.shutdownNow()
    }

    // ─── 连接编排 ──────────────────────────────────────────────────────────────

    private var connectStartedAt = 0L

    // Called only on exec. A pending connect under the current gen makes this a no-op, while any
    // gen bump since then lets a new attempt start.
    private fun startConnect() {
        val s = session ?: return
        if (!running) return
        if (connecting && connectingGen == gen) return   // 幂等
        // The new gen g is captured by the io task, the transport callbacks and the stage timer,
        // and each of them ignores itself once gen moves on.
        val g = ++gen
        connecting = true
        connectingGen = g
        connectStartedAt = clock()
        setPhase(Phase.connecting)
        // bootstrap runs off exec; the result is either the returned JSON or the thrown Throwable,
        // handed back as a single value.
        io.execute {
            val result: Any? = try { api.bootstrap(s) } catch (t: Throwable) { t }
            post { onBootstrap(g, s, result) }
        }
    }

    // A result from an older gen, or one arriving after stop, is discarded without touching state.
    private fun onBootstrap(g: Int, s: RealtimeSession, result: Any?) {
        if (g != gen || !running) return
        when (result) {
            is UnauthorizedException -> {
                // Unauthorized is checked first so that a login failure stops the channel and
                // notifies the listener instead of entering the retry loop.
                log("error", "连接失败：${result.message}", true)
                stopInternal("登录已失效，已停止实时连接")
                listener.onUnauthorized(result.message ?: "登录已过期")
            }
            is Throwable -> {
                // API errors keep their server message after address scrubbing; any other
                // throwable goes through Errors.friendly.
                val msg = if (result is ApiException) Scrub.address(result.message ?: "请求失败") else Errors.friendly(result)
                connectFailed(g, msg)
            }
            else -> {
                // Any non-Throwable result is treated as the bootstrap JSON.
                val j = result as JSONObject
                val broker = j.optString("brokerUrl", "")
                currentClientId = j.optString("clientId", "")
                val password = j.optString("password", "")
                // An empty or missing username falls back to the clientId.
                val username = j.optString("username", "").ifEmpty { currentClientId }
                topic = j.optString("topic", "").ifEmpty { null }
                hbTopic = j.optString("heartbeatTopic", "").ifEmpty { null }
                ackTopic = j.optString("heartbeatAckTopic", "").ifEmpty { null }
                broadcastTopic = j.optString("broadcastTopic", "").ifEmpty { null }
                // Only an explicit qos of 0 selects 0; a missing key, 1 or any other number gives
                // 1.
                currentQos = if (j.has("qos") && j.optInt("qos", 1) == 0) 0 else 1
                // broadcastTopic is optional, while the broker, clientId, password, topic,
                // heartbeat topic and ack topic are all required.
                if (broker.isEmpty() || currentClientId.isEmpty() || password.isEmpty() ||
                    topic == null || hbTopic == null || ackTopic == null) {
                    connectFailed(g, "MQTT连接参数不完整"); return
                }
                val ep = try { BrokerEndpoint.parse(broker) } catch (e: Exception) {
                    connectFailed(g, "MQTT连接参数不完整"); return
                }
                brokerHost = ep.host
                // A missing or non-positive expiresAt becomes null, which disables credential
                // renewal for this connection.
                val expiresAt = if (j.has("expiresAt")) j.optLong("expiresAt", 0).takeIf { it > 0 } else null
                val line = s.lineLabel
                log("connect", if (!line.isNullOrEmpty()) "正在连接（$line）" else "正在连接实时通道")
                // Parser reset so leftover bytes from the previous link cannot corrupt the first
                // packets of this one.
                parser.reset()
                val t = transportFactory(ep, config.connectTimeoutMs)
                transport = t
                // One stage timer covers the whole handshake, so its budget is connectTimeoutMs
                // plus subAckTimeoutMs; onConnected cancels it.
                stageF = schedule(config.connectTimeoutMs + config.subAckTimeoutMs) {
                    if (g != gen || !connecting) return@schedule
                    connectFailed(g, "连接超时")
                }
                // Each transport callback hops back onto exec and compares g, so events from a
                // replaced transport are ignored.
                t.connect(object : Transport.Listener {
                    override fun onOpen() = post {
                        if (g != gen) return@post
                        // CONNECT goes out only after the transport reports open; a send that
                        // returns false counts as a failed attempt.
                        if (!t.send(MqttCodec.connect(currentClientId, username, password,
                                config.keepAliveSec))) {
                            connectFailed(g, "网络连接失败，请检查网络")
                        }
                    }
                    override fun onBytes(data: ByteArray) = post {
                        if (g != gen) return@post
                        // A framing error fails the connect while the handshake is running, and is
                        // treated as a lost link after it.
                        val packets: List<MqttPacket> = try { parser.feed(data) } catch (e: Exception) {
                            if (connecting) connectFailed(g, "实时通道数据异常") else onLost("实时通道数据异常")
                            return@post
                        }
                        // gen is re-checked per packet, because handling one packet (such as a
                        // failed SUBACK) can tear down the link while more packets are still in
                        // the batch.
                        for (p in packets) {
                            if (g != gen) return@post
                            onPacket(g, p, expiresAt)
                        }
                    }
                    // A close during the handshake goes to the backoff path; a close after it goes
                    // through onLost.
                    override fun onClosed(reason: String) = post {
                        if (g != gen) return@post
                        if (connecting) connectFailed(g, reason) else onLost("连接已断开")
                    }
                })
            }
        }
    }

    /** 报文 packetId 计数：1..65535 循环，永不为 0。 */
    private fun nextPid(): Int { pid = (pid % 65535) + 1; return pid }

    // expiresAt travels with the callbacks because it is only needed once SUBACK confirms the
    // connection.
    private fun onPacket(g: Int, p: MqttPacket, expiresAt: Long?) {
        when (p) {
            is MqttPacket.ConnAck -> {
                // A CONNACK that arrives after the link is already up is ignored.
                if (!connecting) return
                if (p.returnCode != 0) { connectFailed(g, "MQTT 连接被拒绝：${connackName(p.returnCode)}"); return }
                // CONNACK 通过：订阅业务 topic 与心跳应答 topic；订阅确认之前不置 connected。
                val tr = transport
                if (tr != null) {
                    // The id is stored so that only the SUBACK for this main subscription can
                    // complete the connection.
                    subPacketId = nextPid()
                    val sent = tr.send(MqttCodec.subscribe(subPacketId,
                        listOf(topic!! to currentQos, ackTopic!! to 0)))
                    // 广播 topic 单独订阅，结果不影响连接
                    val bcast = broadcastTopic
                    // The broadcast subscribe takes its own packet id and its send result is
                    // ignored, so a failure there never blocks the connection.
                    if (bcast != null) {
                        tr.send(MqttCodec.subscribe(nextPid(), listOf(bcast to 1)))
                    }
                    if (!sent) { connectFailed(g, "网络连接失败，请检查网络"); return }
                }
            }
            is MqttPacket.SubAck -> {
                // Any SUBACK whose packetId does not match, such as the one for the broadcast
                // subscription, is ignored.
                if (!connecting || p.packetId != subPacketId) return
                // 0x80 is the MQTT 3.1.1 SUBACK failure code; both requested topics must be
                // granted, so fewer than two codes also fails.
                if (p.codes.size < 2 || p.codes.any { it == 0x80 }) { connectFailed(g, "订阅失败"); return }
                onConnected(expiresAt)
            }
            is MqttPacket.Publish -> {
                // PUBACK is sent before the payload is parsed, so malformed publishes are
                // acknowledged to the broker too.
                if (p.qos > 0) transport?.send(MqttCodec.puback(p.packetId))
                onPublish(p)
            }
            else -> {}
        }
    }

    // Names for the MQTT 3.1.1 CONNACK return codes; unknown codes show as "code" followed by the
    // number.
    private fun connackName(code: Int) = when (code) {
        1 -> "unacceptableProtocolVersion"; 2 -> "identifierRejected"; 3 -> "brokerUnavailable"
        4 -> "badUsernameOrPassword"; 5 -> "notAuthorized"; else -> "code$code"
    }

    // The heartbeat sent right away both measures the first RTT and starts the ack-driven
    // heartbeat chain.
    private fun onConnected(expiresAt: Long?) {
        connecting = false
        stageF?.cancel(false); stageF = null
        // After a successful connect, the next failure starts again from the first backoff delay.
        attempt = 0   // 重置退避档位
        lastConnectedAt = clock() ; setPhase(Phase.connected)
        log("connected", "实时连接成功")
        scheduleRenew(expiresAt)
        sendHeartbeat()
        finishWake()
    }

    // The gen check keeps a stage timeout and a socket close for the same attempt from scheduling
    // two reconnects.
    private fun connectFailed(g: Int, msg: String) {
        if (g != gen || !running) return
        log("error", "连接失败：$msg", true)
        // Bumping gen makes every callback of the failed attempt stale before the transport is
        // closed.
        gen++
        stageF?.cancel(false); stageF = null
        teardown()
        connecting = false
        setPhase(Phase.disconnected, msg)
        finishWake()             // 连接失败即完成唤醒等待
        scheduleReconnect()
    }

    // Unlike connectFailed, this only runs after a successful connect and also clears heartbeat
    // and renewal timers. Probes are answered false, while wake waiters stay registered.
    private fun onLost(reason: String) {
        if (!running) return
        gen++
        cancelTimers()
        teardown()
        connecting = false
        log("lost", reason, true)
        setPhase(Phase.disconnected, reason); completeProbes(false)
        // 有唤醒等待者且网络未断 → 立即重连；否则按退避重连
        val wakerActive = wakeWaiters.isNotEmpty() && netOnline != false
        // A pending wake skips the backoff delay; otherwise the retry uses the current attempt
        // level.
        if (wakerActive) startConnect() else scheduleReconnect()
    }

    // Delay selection example: with four configured delays, attempts 0 to 3 use entries 0 to 3,
    // and every later attempt keeps using the last entry until onConnected resets attempt.
    private fun scheduleReconnect() {
        recF?.cancel(false)
        if (!running || netOnline == false) return     // 离线时不重连（等网络恢复）
        val delay = config.reconnectDelaysMs[minOf(attempt, config.reconnectDelaysMs.size - 1)]
        attempt++
        reconnects++; publishStatus()
        // running is re-checked when the timer fires, because stop may have happened during the
        // delay.
        recF = schedule(delay) { if (running) startConnect() }
    }

    /** 续期：到期前约 1 分钟（最早 1 分钟后，另加随机抖动）换新凭证重连。 */
    private fun scheduleRenew(expiresAt: Long?) {
        renewF?.cancel(false); renewF = null; renewAt = null
        if (expiresAt == null) return                  // 无到期时间则不续期
        // Example: with expiry 10 minutes away, the delay is 540000 ms plus up to 29999 ms of
        // jitter; with expiry 30 s away, the delay is clamped to 60000 ms plus jitter.
        val delay = max(expiresAt - clock() - 60_000, 60_000) + Random.nextLong(30_000)
        renewAt = clock() + delay
        renewF = schedule(delay) {
            log("renew", "连接凭证即将到期，换新凭证重连")
            reconnectNowInternal()
        }
    }
    private var renewAt: Long? = null

    /** 最近一次确认在线的时刻（心跳应答或连接成功取较晚者）；从未连上为 null。 */
    private fun lastAlive(): Long? = when {
        // The later of the two timestamps is returned, so a fresh reconnect counts as alive even
        // when the last heartbeat ack is older.
        lastAckAt != null && lastConnectedAt != null -> max(lastAckAt!!, lastConnectedAt!!)
        lastAckAt != null -> lastAckAt
        else -> lastConnectedAt
    }

    // A heartbeat is enough if the link was confirmed within staleAfterMs; a stale or absent link
    // is rebuilt.
    private fun resume(reason: String) {
        if (!running) return
        val now = clock()
        if (phase == Phase.connected) {
            val alive = lastAlive()
            // alive is never null here in practice, because onConnected sets lastConnectedAt
            // before the phase becomes connected.
            if (alive != null && now - alive <= config.staleAfterMs) sendHeartbeat()
            else { log("resume", "$reason，连接久未确认，立即重连"); reconnectNowInternal() }
        } else if (!connecting || now - connectStartedAt > config.freshConnectingMs) {
            // Reached when not connected, or when the current connect is older than
            // freshConnectingMs.
            log("resume", "$reason，立即重连")
            reconnectNowInternal()
        }
        // 连接很新在途则不动
    }

    // Shared by stop() and by unauthorized results; it discards credentials, timers, waiters and
    // queued acks, while recentAcked and the counters are kept.
    private fun stopInternal(reason: String) {
        val wasRunning = running
        // gen is bumped after running goes false, so any queued callbacks fail both of their
        // checks.
        running = false; session = null; currentSession = null
        gen++
        cancelTimers(); teardown()
        connecting = false
        renewAt = null
        rttSamples.clear()
        completeProbes(false)
        finishWake()
        synchronized(ackQ) { ackQ.clear() }   // 会话已结束，丢弃待回 ack
        setPhase(Phase.stopped)
        // A repeated stop is silent, but it still republishes the stopped phase.
        if (wasRunning) log("stop", reason)
    }

    // attempt resets because an explicit or event-driven reconnect should not inherit the backoff
    // level of earlier failures.
    private fun reconnectNowInternal() {
        if (!running) return
        gen++
        cancelTimers(); teardown()
        connecting = false
        attempt = 0
        startConnect()
    }

    // Clearing transport first means any later send attempt in this turn sees null and does
    // nothing.
    private fun teardown() {
        val t = transport; transport = null
        if (t != null) {
            // DISCONNECT is best effort; a send failure must not stop the close.
            try { t.send(MqttCodec.disconnect()) } catch (_: Exception) {}
            t.close()
        }
        parser.reset()
        // Clearing the in-flight heartbeat lets the next connection send its first heartbeat
        // immediately.
        pendingRequestId = null
    }

    // ackFlushF is deliberately left alone, so queued acks keep flushing through the HTTP API
    // across reconnects.
    private fun cancelTimers() {
        recF?.cancel(false); hbF?.cancel(false); ackF?.cancel(false)
        renewF?.cancel(false); stageF?.cancel(false)
        recF = null; hbF = null; ackF = null; renewF = null; stageF = null
    }

    // ─── 心跳 ──────────────────────────────────────────────────────────────────

    private fun heartbeatInterval(): Long =
        if (!foreground && !screenOn) config.heartbeatBackgroundMs else config.heartbeatForegroundMs

    // This re-times only an already armed heartbeat timer; an in-flight heartbeat re-arms itself
    // when its ack arrives.
    private fun rescheduleHeartbeat() {
        if (phase != Phase.connected || pendingRequestId != null) return   // 飞行中不互扰，ack 后自排
        // If no timer exists (hbF is null) there is nothing to re-time, so it returns.
        hbF?.cancel(false) ?: return
        val lastAtSnap = lastAckAt ?: clock()
        // Example: last ack 10 s ago with a 30 s interval gives 20 s; if the last ack is older
        // than the interval, the delay is 0 and the heartbeat is sent at once.
        val delay = max(0L, lastAtSnap + heartbeatInterval() - clock())
        val g = gen
        hbF = schedule(delay) { if (g == gen) sendHeartbeat() }
    }

    /** 发一发心跳；已有心跳在途则不发（单飞）。应答超时判为连接丢失。 */
    private fun sendHeartbeat() {
        // Background cadence applies only when the app is both not in the foreground and the
        // screen is off.
        val t = transport; val hbTopic = hbTopic
        if (t == null || hbTopic == null) return
        if (phase != Phase.connected || connecting) return
        if (pendingRequestId != null) return
        hbF?.cancel(false); hbF = null
        val ts = clock()
        // The id combines clientId, the send time and a counter, so two heartbeats sent in the
        // same millisecond still get different ids.
        val requestId = "$currentClientId-$ts-${++heartbeatSeq}"
        val body = JSONObject().put("type", "client_heartbeat").put("cmd", 1)
            .put("requestId", requestId).put("timestamp", ts).toString().toByteArray()
        // A failed publish is treated as a dead link right away rather than waiting for the ack
        // timeout.
        if (!t.send(MqttCodec.publish(hbTopic, body))) { onLost("心跳发送失败"); return }
        pendingRequestId = requestId; pendingSentAt = ts
        val g = gen
        ackF?.cancel(false)
        // The timeout captures gen, so an ack that arrives, or a reconnect that happens, before it
        // fires makes it a no-op.
        ackF = schedule(config.ackTimeoutMs) {
            if (g != gen) return@schedule
            heartbeatTimeouts++
            onLost("心跳 ${config.ackTimeoutMs / 1000} 秒未应答")
        }
    }

    // Acks with another or a stale requestId are ignored, which also drops late acks for a
    // timed-out heartbeat.
    private fun onHeartbeatAck(j: JSONObject) {
        // 只认当前在途心跳的 requestId
        val rid = j.optString("requestId")
        if (pendingRequestId == null || rid != pendingRequestId) return
        val now = clock()
        // Clamped to at least 1 ms, so a same-millisecond ack never reports 0.
        val rtt = (now - pendingSentAt).toInt().coerceAtLeast(1)
        pendingRequestId = null
        ackF?.cancel(false); ackF = null
        lastAckAt = now
        // The last three samples are kept; the median uses index size/2, e.g. [80, 120, 200] gives
        // 120, and with two samples the higher one is used.
        rttSamples.add(rtt); if (rttSamples.size > 3) rttSamples.removeAt(0)
        val sorted = rttSamples.sorted()
        setPhase(Phase.connected, rttMs = sorted[sorted.size / 2].coerceAtLeast(1))
        completeProbes(true)
        finishWake()
        val g = gen
        hbF?.cancel(false)
        // The next heartbeat is scheduled a full interval after this ack, so heartbeats never
        // overlap.
        hbF = schedule(heartbeatInterval()) { if (g == gen) sendHeartbeat() }
    }

    // ─── 业务消息 + 批量 ack ───────────────────────────────────────────────────
    private fun onPublish(p: MqttPacket.Publish) {
        // Payloads that are not valid UTF-8 JSON objects are dropped without any event.
        val j: JSONObject = try { JSONObject(String(p.payload, Charsets.UTF_8)) } catch (e: Exception) { return }
        // Acks on the heartbeat reply topic never reach the listener.
        if (p.topic == ackTopic) { onHeartbeatAck(j); return }
        val type = j.optString("type", "")
        if (type.isEmpty()) return
        val d = j.optJSONObject("data") ?: JSONObject()
        // 对方发来的消息（senderType 缺省视为 1）排队回 ack
        var acked = false
        if (type == "message") {
            // The id is read from "id" when present, otherwise from "messageId"; a missing or
            // non-positive id is never queued.
            val id = d.optLong(if (d.has("id")) "id" else "messageId", 0)
            val fromSite = d.optInt("senderType", 1) == 1
            // acked tells the listener whether this message was queued for acknowledgement.
            if (fromSite && id > 0) { queueAck(id); acked = true }
        }
        listener.onEvent(type, d.toString(), acked)
    }

    // recentAcked prevents a redelivered message from being acknowledged twice even after its id
    // has left ackQ.
    private fun queueAck(id: Long) {
        if (recentAcked.containsKey(id)) return       // 近期已排过，去重
        recentAcked[id] = true
        synchronized(ackQ) { ackQ.add(id) }
        // A new flush is scheduled only when none is pending and none is in flight; an in-flight
        // flush schedules the follow-up itself when it finishes.
        if (ackFlushF == null && !ackFlushInFlight) ackFlushF = schedule(config.ackFlushDelayMs) { flushAck() }
    }

    /** 每批最多 200 条回 ack；失败放回队列 5 秒后重试，登录失效则停止。 */
    private fun flushAck() {
        // Cleared first so that queueAck can arm a fresh flush while this one runs.
        ackFlushF = null
        val s = session ?: return
        val batch = synchronized(ackQ) {
            // LinkedHashSet iteration keeps insertion order, so the oldest 200 ids go first.
            val list = ackQ.take(200)
            ackQ.removeAll(list.toSet())
            list
        }
        if (batch.isEmpty()) return
        ackFlushInFlight = true
        // The HTTP call runs on io; the outcome is handled back on exec with ackFlushInFlight
        // cleared first.
        io.execute {
            val err: Throwable? = try { api.batchAck(s, batch); null } catch (t: Throwable) { t }
            post {
                ackFlushInFlight = false
                if (err is UnauthorizedException) {
                    // The stop happens only if the same login is still active; a failure for an
                    // older login is dropped.
                    if (running && s.sameLogin(session)) {
                        stopInternal("登录已失效，已停止实时连接")
                        listener.onUnauthorized(err.message ?: "登录已过期")
                    }
                    return@post
                }
                // On failure for an older or stopped login the batch is discarded instead of
                // re-queued.
                if (err != null && running && s.sameLogin(session)) {
                    synchronized(ackQ) { ackQ.addAll(batch) }
                    if (ackFlushF == null) ackFlushF = schedule(5_000) { flushAck() }
                    return@post
                }
                // After a success, any ids that arrived during the request are flushed after the
                // normal delay.
                val empty = synchronized(ackQ) { ackQ.isEmpty() }
                if (!empty && ackFlushF == null) ackFlushF = schedule(config.ackFlushDelayMs) { flushAck() }
            }
        }
    }

    // ─── 等待者 / 状态发布 / 日志 ─────────────────────────────────────────────

    private fun completeProbes(ok: Boolean) {
        // The list is copied and cleared before callbacks run, so a callback that registers a new
        // probe is not answered by this round.
        if (probeWaiters.isEmpty()) return
        val list = ArrayList(probeWaiters)
        probeWaiters.clear()
        for (w in list) w(ok)
    }

    // Same copy-then-clear order as completeProbes; each waiter is guarded so it runs done once.
    private fun finishWake() {
        if (wakeWaiters.isEmpty()) return
        val list = ArrayList(wakeWaiters)
        wakeWaiters.clear()
        for (w in list) w()
    }

    /** 切换阶段：非 connected 清空 RTT；connected 未给 RTT 时沿用上次。 */
    private fun setPhase(p: Phase, error: String? = null, rttMs: Int? = null) {
        // since changes only on a real phase change, so repeated connected updates keep the
        // original connected time.
        val now = clock()
        if (p != phase) since = now
        phase = p
        // A heartbeat ack passes a new RTT; other connected updates keep the previous one.
        rtt = if (p == Phase.connected) (rttMs ?: rtt) else null
        this.error = if (error != null) Scrub.address(error) else null
        publishStatus()
    }

    // Listener exceptions are swallowed so a faulty observer cannot break exec state changes.
    private fun publishStatus() {
        status = RtStatus(phase, rtt, error, since)
        stats = RtStats(lastConnectedAt, lastAckAt, reconnects, heartbeatTimeouts, brokerHost)
        try { listener.onStatus(status, stats) } catch (_: Exception) {}
    }

    /** 记一条日志（地址脱敏），只保留最近 300 条。 */
    private fun log(type: String, message: String, bad: Boolean = false) {
        // The timestamp comes from the injected clock, consistent with the other times in status.
        val entry = RtLog(clock(), type, Scrub.address(message), bad)
        synchronized(logBuf) {
            logBuf.add(entry)
            // Example: at 301 entries, the first one is removed, leaving the newest 300.
            if (logBuf.size > 300) logBuf.subList(0, logBuf.size - 300).clear()
        }
        try { listener.onLog(entry) } catch (_: Exception) {}
    }
}
