/*
 * Shared harness for the plugin tests. Servers lazily starts one set of in-process stub servers.
 * Driver wraps an attached Engine and records each event it emits. freshProcess resets static
 * state so that a test can act as a new process. Driver calls either send a method and spin
 * through waitUntil until the reply arrives, or wait for a matching event. Each poll lets the
 * engine idle, and each wait ends in a timeout. The start helpers build their argument maps from
 * the stub servers' addresses and tokens.
 */
package com.evvano.keepalive

import com.evvano.example.Engine
import com.evvano.stubs.AppServers
import com.evvano.stubs.ServerSettings
import java.util.concurrent.CopyOnWriteArrayList

/** 进程内服务替身（每个类加载器一份），空闲端口。 */
object Servers {
    /**
     * Port 0 on every listener lets the system pick free ports. Because of lazy, the stubs start
     * on first access and then serve every test in the same class loader. The token sets hold the
     * defaults that rtStart and kfStart send.
     */
    val s: AppServers by lazy {
        AppServers(ServerSettings(httpPort = 0, wsPort = 0, mqttPort = 0, mqttWsPort = 0,
            rtTokens = setOf("rt-a", "rt-b"), kfTokens = setOf("kf-a"))).start()
    }
}

/** 轮询到条件成立，有上限；Robolectric 下同时推进主线程 Looper。 */
fun waitUntil(ms: Long = 15_000, idle: (Long) -> Unit = { Thread.sleep(it) }, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    // The condition is checked before the deadline, so a condition that is already true returns
    // without idling. Each failed check idles 20 ms. Once ms has passed, check throws
    // IllegalStateException.
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "等待超时" }
        idle(20)
    }
}

/** 插件驱动：引擎 + 收集到的事件。 */
class Driver(listen: Boolean = true, prepare: (Engine) -> Unit = {}) {
    // prepare runs on the engine before attach. This lets a test set state, such as the activity
    // intent, that is read during attach.
    val engine = Engine().also(prepare).attach()
    val events = CopyOnWriteArrayList<Map<*, *>>()

    // When listen is false, events emitted before a later listen() call never reach events. The
    // buffering test relies on this.
    init { if (listen) listen() }

    fun listen() = engine.listen { events.add(it as Map<*, *>) }

    // Passing engine.idle as the idle step means waits advance the engine's looper instead of only
    // sleeping.
    fun until(ms: Long = 15_000, cond: () -> Boolean) = waitUntil(ms, { engine.idle(it) }, cond)

    /** 发一个方法调用并等到回复，返回其值（error 时为 "code: message"）。 */
    fun ask(method: String, args: Any? = null): Any? {
        // The one-element array tells a reply whose value is null apart from no reply yet.
        var reply: Array<Any?>? = null
        engine.call(method, args) { _, v -> reply = arrayOf(v) }
        until { reply != null }
        return reply!![0]
    }

    fun event(e: String, pred: (Map<*, *>) -> Boolean = { true }): Map<*, *> {
        // The timeout from until becomes an AssertionError that lists every collected event.
        try { until { events.any { it["e"] == e && pred(it) } } } catch (x: IllegalStateException) { throw AssertionError("未等到 $e：$events") }
        // last returns the newest match when an event name repeats.
        return events.last { it["e"] == e && pred(it) }
    }

    fun notes() = engine.notifications()

    // Every call issues a fresh rt.snapshot request, so polling phase() sends one call per poll.
    fun phase() = (ask("rt.snapshot") as Map<*, *>)["phase"]

    fun rtStart(token: String = "rt-a") = ask("rt.start", mapOf("apiBaseUrl" to Servers.s.apiBase, "token" to token,
        "agentId" to 1, "username" to "u1", "agentName" to "坐席", "lineLabel" to "线路一"))

    fun kfStart(token: String = "kf-a") = ask("kf.start", mapOf("url" to Servers.s.kfUrl, "username" to "u1",
        "token" to token, "conversationId" to "c-1"))

    fun imStart(access: String = Servers.s.imAccessToken, notify: Map<String, Any?>? = mapOf("userId" to 1)) =
        ask("im.start", mapOf("wsUrl" to Servers.s.imUrl, "apiBase" to Servers.s.imApiBase,
            "accessToken" to access, "refreshToken" to Servers.s.imRefreshToken, "notify" to notify))
}

/** 代新进程：停掉旧连接并把 KfHub 与两个监听器复位到未初始化。 */
fun freshProcess() {
    // Writes a static field through reflection. That is why the receiver is null and private
    // fields are reachable.
    fun set(target: Class<*>, name: String, v: Any?) =
        target.getDeclaredField(name).apply { isAccessible = true }.set(null, v)
    val hub = KfHub::class.java
    // Connections are shut down only when inited is true.
    if (hub.getDeclaredField("inited").apply { isAccessible = true }.getBoolean(null)) {
        KfHub.rt.shutdown(); KfHub.kf.shutdown(); KfHub.im.shutdown()
    }
    // Clears every pending post on the main handler, so callbacks queued before the reset do not
    // run afterwards.
    KfHub.main.removeCallbacksAndMessages(null)
    (hub.getDeclaredField("buffered").apply { isAccessible = true }.get(null) as ArrayList<*>).clear()
    for ((name, v) in listOf("inited" to false, "session" to null, "sink" to null, "sinkOwner" to null,
        "uiReady" to false, "uiStalled" to false, "activityAttached" to false, "pendingTap" to null, "imNotify" to null)) set(hub, name, v)
    set(ScreenMonitor::class.java, "registered", false)
    set(NetMonitor::class.java, "registered", false)
    set(NetMonitor::class.java, "online", null)
    set(KeepAliveService::class.java, "instance", null)
    set(CrashGuard::class.java, "installed", false)
}

/** exp 已过的 JWT：插件建连前会先刷新。 */
const val EXPIRED_JWT = "eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0.eyJzdWIiOiJpbS11c2VyIiwiZXhwIjoxfQ.stub"
