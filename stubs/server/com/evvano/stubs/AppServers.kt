// 替身：代 App 的后端服务（实时 HTTP 接口 + MQTT broker、内部客服 WebSocket、小微信 WebSocket 与刷新令牌），
// 依客户端 core/ 的收发写成；broker 的工作交给内嵌的 moquette。只答自己的输入与状态。
package com.evvano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.PermitAllAuthorizatorPolicy
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** 设置：端口为 0 时取空闲端口。 */
data class ServerSettings(
    val host: String = "127.0.0.1",
    val httpPort: Int = 18080,
    val wsPort: Int = 18081,
    val mqttPort: Int = 11883,
    val mqttWsPort: Int = 18083,
    /** bootstrap 给出的 brokerUrl："tcp" 或 "ws"。 */
    val broker: String = "tcp",
    val rtTokens: Set<String> = setOf("rt-demo-token"),
    val kfTokens: Set<String> = setOf("kf-demo-token"),
    val imRefreshTokens: Set<String> = setOf("im-demo-refresh"),
    /** MQTT 凭证有效期（秒），即 expiresAt。 */
    val credentialSec: Long = 3600,
    /** 小微信 access token 有效期（秒），短于 60 秒时客户端每次建连前都会刷新。 */
    val imTokenSec: Long = 3600,
)

class AppServers(val settings: ServerSettings = ServerSettings()) {
    private class Issued(val clientId: String, val password: String, val topic: String, val hbTopic: String, val ackTopic: String)

    private val host = settings.host
    val httpPort = settings.httpPort.orFree()
    val wsPort = settings.wsPort.orFree()
    val mqttPort = settings.mqttPort.orFree()
    val mqttWsPort = settings.mqttWsPort.orFree()

    private val issued = ConcurrentHashMap<String, Issued>()          // token → 当前凭证
    private val accessTokens = ConcurrentHashMap<String, Long>()      // 小微信 access → exp(ms)
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>().apply { addAll(settings.imRefreshTokens) }
    private val kfClients = CopyOnWriteArrayList<WebSocket>()
    private val imClients = CopyOnWriteArrayList<WebSocket>()

    /** 收到的批量回执 id、客服收条 msgId。 */
    val ackedIds = CopyOnWriteArrayList<Long>()
    val kfReceipts = CopyOnWriteArrayList<String>()

    /** 开机时签发的小微信令牌，供登录使用。 */
    val imAccessToken = mintAccess()
    val imRefreshToken = settings.imRefreshTokens.first()

    val apiBase get() = "http://$host:$httpPort/api"
    val imApiBase get() = "http://$host:$httpPort/im"
    val kfUrl get() = "ws://$host:$wsPort/kf"
    val imUrl get() = "ws://$host:$wsPort/im"

    private val broker = Server()
    private val http = HttpServer.create(InetSocketAddress(host, httpPort), 0)
    private val ws = object : WebSocketServer(InetSocketAddress(host, wsPort)) {
        val started = CountDownLatch(1)
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, hs: ClientHandshake) {
            (if (conn.resourceDescriptor.startsWith("/im")) imClients else kfClients).add(conn)
        }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            kfClients.remove(conn); imClients.remove(conn)
        }
        override fun onError(conn: WebSocket?, ex: Exception) { log("ws 出错：${ex.message}") }
        override fun onMessage(conn: WebSocket, text: String) {
            val m = try { JSONObject(text) } catch (_: Exception) { return }
            if (conn in imClients) onIm(conn, m) else onKf(conn, m)
        }
    }

    fun start(): AppServers {
        val cfg = MemoryConfig(Properties()).apply {
            setProperty("host", host)
            setProperty("port", mqttPort.toString())
            setProperty("websocket_port", mqttWsPort.toString())
            setProperty("allow_anonymous", "false")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
        }
        broker.startServer(cfg, listOf(heartbeats), null, IAuthenticator { clientId, user, pass ->
            val i = issued.values.firstOrNull { it.clientId == clientId }
            i != null && user == clientId && pass != null && String(pass) == i.password
        }, PermitAllAuthorizatorPolicy())
        http.createContext("/") { ex -> try { route(ex) } catch (e: Exception) { reply(ex, 500, JSONObject().put("msg", "${e.message}")) } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        ws.isReuseAddr = true
        ws.start()
        ws.started.await(10, TimeUnit.SECONDS)
        return this
    }

    fun stop() {
        http.stop(0)
        try { ws.stop(1000) } catch (_: Exception) {}
        broker.stopServer()
    }

    // ---------------- HTTP ----------------

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path.endsWith("/mqtt/bootstrap") -> bootstrap(ex)
            path.endsWith("/message/batchAck") -> {
                if (bearer(ex) !in settings.rtTokens) return reply(ex, 401, JSONObject().put("code", 401))
                val ids = JSONObject(body).getJSONArray("messageIds")
                for (k in 0 until ids.length()) ackedIds.add(ids.getLong(k))
                log("批量回执：$ids")
                reply(ex, 200, JSONObject().put("code", 200).put("data", JSONObject()))
            }
            path.endsWith("/refreshToken") -> refresh(ex)
            path == "/push/rt" -> reply(ex, 200, JSONObject().put("sent", pushRealtime(JSONObject(body))))
            path == "/push/kf" -> reply(ex, 200, JSONObject().put("sent", pushKf(body)))
            path == "/push/im" -> reply(ex, 200, JSONObject().put("sent", pushIm(body)))
            else -> reply(ex, 404, JSONObject().put("code", 404))
        }
    }

    private fun bootstrap(ex: HttpExchange) {
        val token = bearer(ex) ?: ""
        if (token !in settings.rtTokens) return reply(ex, 401, JSONObject().put("code", 401).put("msg", "token 无效"))
        val prev = issued[token]
        val clientId = prev?.clientId ?: "rt-${issued.size + 1}"
        val base = "kf/rt/$clientId"
        val i = Issued(clientId, UUID.randomUUID().toString(), "$base/event", "$base/heartbeat", "$base/heartbeat_ack")
        issued[token] = i
        val brokerUrl = if (settings.broker == "ws") "ws://$host:$mqttWsPort/mqtt" else "tcp://$host:$mqttPort"
        reply(ex, 200, JSONObject().put("code", 200).put("data", JSONObject()
            .put("brokerUrl", brokerUrl).put("clientId", clientId).put("username", clientId)
            .put("password", i.password).put("topic", i.topic).put("heartbeatTopic", i.hbTopic)
            .put("heartbeatAckTopic", i.ackTopic).put("broadcastTopic", "kf/rt/broadcast").put("qos", 1)
            .put("expiresAt", System.currentTimeMillis() + settings.credentialSec * 1000)))
    }

    private fun refresh(ex: HttpExchange) {
        val old = ex.requestHeaders.getFirst("refreshToken")
        if (old == null || old !in refreshTokens) {
            return reply(ex, 200, JSONObject().put("code", 401).put("message", "refresh token 无效"))
        }
        val next = "im-refresh-${UUID.randomUUID()}"
        refreshTokens.add(next)
        val access = mintAccess()
        log("小微信令牌已刷新")
        reply(ex, 200, JSONObject().put("code", 200)
            .put("data", JSONObject().put("accessToken", access).put("refreshToken", next)))
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun reply(ex: HttpExchange, status: Int, body: JSONObject) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    // ---------------- MQTT ----------------

    /** 心跳：在 heartbeatTopic 上收到 client_heartbeat，就在 heartbeatAckTopic 回带同一 requestId 的应答。 */
    private val heartbeats = object : AbstractInterceptHandler() {
        override fun getID() = "heartbeats"
        override fun onSessionLoopError(error: Throwable) { log("broker 出错：${error.message}") }
        override fun onPublish(msg: InterceptPublishMessage) {
            try {
                val i = issued.values.firstOrNull { it.hbTopic == msg.topicName } ?: return
                val j = JSONObject(msg.payload.toString(Charsets.UTF_8))
                if (j.optString("type") != "client_heartbeat") return
                publish(i.ackTopic, JSONObject().put("type", "heartbeat_ack")
                    .put("requestId", j.optString("requestId")).put("serverTime", System.currentTimeMillis()))
            } finally {
                super.onPublish(msg)
            }
        }
    }

    private fun publish(topic: String, body: JSONObject) {
        val m = MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
            .payload(Unpooled.copiedBuffer(body.toString().toByteArray())).build()
        broker.internalPublish(m, "stub-server")
    }

    /** 向每个已签发会话的 topic 推一条 {type, data}；返回推送的会话数。 */
    fun pushRealtime(event: JSONObject): Int {
        val topics = issued.values.map { it.topic }
        for (t in topics) publish(t, event)
        log("实时推送 ${event.optString("type")} → ${topics.size} 个会话")
        return topics.size
    }

    // ---------------- WebSocket ----------------

    private fun onKf(conn: WebSocket, m: JSONObject) {
        when (m.optInt("cmd", -1)) {
            0 -> if (m.optString("agentSessionToken") in settings.kfTokens) {
                conn.send(JSONObject().put("cmd", 0).put("code", 200).toString())
            } else {
                conn.send(JSONObject().put("cmd", 10).put("msg", "token 无效").toString())
            }
            1 -> conn.send(JSONObject().put("cmd", 1).put("t", m.opt("t")).toString())
            11 -> { kfReceipts.add(m.optString("msgId")); log("客服收条：${m.optString("msgId")}") }
        }
    }

    private fun onIm(conn: WebSocket, m: JSONObject) {
        when (m.optInt("cmd", -1)) {
            0 -> {
                val token = m.optJSONObject("data")?.optString("accessToken")
                val exp = accessTokens[token]
                if (exp != null && exp > System.currentTimeMillis()) conn.send(JSONObject().put("cmd", 0).toString())
                else conn.close(1008, "token 无效")
            }
            1 -> conn.send(JSONObject().put("cmd", 1).put("data", JSONObject()).toString())
        }
    }

    fun pushKf(frame: String) = send(kfClients, frame)

    fun pushIm(frame: String) = send(imClients, frame)

    /** 发给仍开着的连接，返回条数。 */
    private fun send(clients: List<WebSocket>, frame: String): Int {
        val open = clients.filter { it.isOpen }
        open.forEach { it.send(frame) }
        return open.size
    }

    /** JWT 形状的 access token，payload 带 exp（秒）。 */
    private fun mintAccess(): String {
        val exp = System.currentTimeMillis() + settings.imTokenSec * 1000
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(JSONObject().put("sub", "im-user").put("exp", exp / 1000)
            .put("jti", UUID.randomUUID().toString()).toString().toByteArray())
        accessTokens["$head.$body.stub"] = exp
        return "$head.$body.stub"
    }

    private fun log(s: String) = println("[stub] $s")
}

private fun Int.orFree(): Int = if (this != 0) this else ServerSocket(0).use { it.localPort }

/** 独立启动：参数形如 key=value（见 [ServerSettings]），打印要用的地址与令牌。 */
fun main(args: Array<String>) {
    val a = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val d = ServerSettings()
    fun set(k: String, def: Set<String>) = a[k]?.split(',')?.toSet() ?: def
    val s = AppServers(ServerSettings(
        host = a["host"] ?: d.host,
        httpPort = a["httpPort"]?.toInt() ?: d.httpPort,
        wsPort = a["wsPort"]?.toInt() ?: d.wsPort,
        mqttPort = a["mqttPort"]?.toInt() ?: d.mqttPort,
        mqttWsPort = a["mqttWsPort"]?.toInt() ?: d.mqttWsPort,
        broker = a["broker"] ?: d.broker,
        rtTokens = set("rtTokens", d.rtTokens),
        kfTokens = set("kfTokens", d.kfTokens),
        imRefreshTokens = set("imRefreshTokens", d.imRefreshTokens),
        credentialSec = a["credentialSec"]?.toLong() ?: d.credentialSec,
        imTokenSec = a["imTokenSec"]?.toLong() ?: d.imTokenSec,
    )).start()
    println("""
        |服务替身已启动
        |  实时 apiBaseUrl : ${s.apiBase}   token: ${s.settings.rtTokens.joinToString()}
        |  MQTT           : tcp://${s.settings.host}:${s.mqttPort}  ws://${s.settings.host}:${s.mqttWsPort}/mqtt（bootstrap 给 ${s.settings.broker}）
        |  客服 url        : ${s.kfUrl}   token: ${s.settings.kfTokens.joinToString()}
        |  小微信 wsUrl     : ${s.imUrl}   apiBase: ${s.imApiBase}
        |  小微信 accessToken : ${s.imAccessToken}
        |  小微信 refreshToken: ${s.imRefreshToken}
        |  推送：POST http://${s.settings.host}:${s.httpPort}/push/rt | /push/kf | /push/im（JSON 正文）
    """.trimMargin())
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
    Thread.currentThread().join()
}
