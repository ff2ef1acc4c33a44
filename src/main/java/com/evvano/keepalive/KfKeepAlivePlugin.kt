/*
 * Bridges a Flutter app to native keep-alive services. The "kf_keepalive" MethodChannel dispatches
 * string commands to KfHub, ImMedia, NotificationVibration and other helpers. The events channel
 * forwards KfHub emissions to Dart through a sink that is registered when Dart starts listening.
 * Activity callbacks add the new-intent and activity-result listeners and report activity presence
 * to KfHub, ignoring configuration changes. Notification taps arrive as a "kf_payload" extra and
 * are emitted at once only when Dart is attached and the UI is ready; otherwise they wait in
 * KfHub.pendingTap until "notify.takePending" opens the gate.
 */
package com.evvano.keepalive

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.evvano.keepalive.core.ImParams
import com.evvano.keepalive.core.KfParams
import com.evvano.keepalive.core.RealtimeSession
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONObject

class KfKeepAlivePlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, PluginRegistry.NewIntentListener {

    private lateinit var ctx: Context
    private var method: MethodChannel? = null
    private var events: EventChannel? = null
    private var activity: Activity? = null
    private var binding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(b: FlutterPlugin.FlutterPluginBinding) {
        ctx = b.applicationContext
        // KfHub.init runs before either channel is created, so hub state already exists when the
        // first Dart call or listener arrives.
        KfHub.init(ctx)   // 引擎一起就初始化

        method = MethodChannel(b.binaryMessenger, "kf_keepalive").also {
            it.setMethodCallHandler(this)
        }
        events = EventChannel(b.binaryMessenger, "kf_keepalive/events").also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink) {
                    // The sink is keyed by this plugin instance, and onCancel and
                    // onDetachedFromEngine remove it by the same key.
                    KfHub.attachSink(this@KfKeepAlivePlugin) { m -> sink.success(m) }
                    NativeAlerts.onDartAttached()
                }

                override fun onCancel(args: Any?) {
                    KfHub.detachSink(this@KfKeepAlivePlugin)
                }
            })
        }
    }

    /**
     * Mirrors onAttachedToEngine: both handlers are cleared and this instance's sink is removed
     * from KfHub.
     */
    override fun onDetachedFromEngine(b: FlutterPlugin.FlutterPluginBinding) {
        method?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        method = null; events = null
        KfHub.detachSink(this)
    }

    // ---- Activity 绑定：接住点通知的 Intent ----

    override fun onAttachedToActivity(b: ActivityPluginBinding) {
        attach(b)
        // 冷启动：由通知拉起 App 时，首个 Intent 在这里
        val intent = b.activity.intent
        // 从最近任务重新打开时，系统交回的是上次的 Intent，其中的 payload 已处理过，丢弃
        if (intent != null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // With the extra removed, getStringExtra returns null, so the following takeTap
            // returns early and a stale payload never reaches Dart.
            intent.removeExtra("kf_payload")
        }
        takeTap(intent)
    }

    /**
     * Shared by first attach and reattach after a configuration change, so its listener
     * registrations must stay paired with the removals in detach.
     */
    private fun attach(b: ActivityPluginBinding) {
        activity = b.activity; binding = b
        b.addOnNewIntentListener(this)
        b.addActivityResultListener(ImMedia)   // onActivityResult 交给 ImMedia
        // After a configuration change this reports true again without a preceding false, so KfHub
        // can see two presence reports of true in a row.
        KfHub.onActivity(true)
    }

    private fun detach(configChange: Boolean) {
        binding?.removeOnNewIntentListener(this)
        binding?.removeActivityResultListener(ImMedia)
        binding = null; activity = null
        // 配置变更不算离开前台
        if (!configChange) KfHub.onActivity(false)
    }

    override fun onDetachedFromActivityForConfigChanges() { detach(true) }
    override fun onReattachedToActivityForConfigChanges(b: ActivityPluginBinding) { attach(b) }
    override fun onDetachedFromActivity() { detach(false) }

    /**
     * Returning false tells the embedding the intent was not consumed, so other new-intent
     * listeners still receive it.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        takeTap(intent)
        return false
    }

    /** 从 Intent 取点通知 payload：Dart 已就绪则直接转发，否则暂存待取 */
    private fun takeTap(i: Intent?) {
        // A null intent or a missing extra returns here without touching pendingTap.
        val payload = i?.getStringExtra("kf_payload") ?: return
        // 处理即消费，避免同一 payload 重复跳转
        i.removeExtra("kf_payload")
        // If Dart is attached but takePending has not yet run, the tap is only stored. A second
        // tap before then overwrites the first, so only the latest payload survives.
        if (KfHub.dartAttached && KfHub.uiReady) {
            // 已直接发出，清掉暂存，避免再跳一次
            KfHub.pendingTap = null
            KfHub.emit(mapOf("e" to "tap", "payload" to payload))
        } else {
            // Dart 未附着或界面未就绪：暂存，等 notify.takePending 取走
            KfHub.pendingTap = payload
        }
    }

    // ---- MethodChannel ----

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only exceptions thrown synchronously by handle become a "native_error" reply. Work
        // handed to threads or callbacks replies later on its own.
        try {
            handle(call, result)
        } catch (e: Exception) {
            result.error("native_error", e.message, null)
        }
    }

    /**
     * Missing or null arguments become "", and other values are stringified, so a number 5 arrives
     * as "5".
     */
    private fun arg(call: MethodCall, k: String) = call.argument<Any>(k)?.toString() ?: ""

    /**
     * Map plus map lets the right side win on key clashes, so a "logs" entry from statusMap would
     * be replaced by the log list.
     */
    private fun snapshot(): Map<String, Any?> {
        val m = KfHub.statusMap()
        val logs = KfHub.rt.logs().map { KfHub.logMap(it) }
        return m + mapOf("logs" to logs)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "im.start" -> {
                // Only a map is serialised to a JSON string. Null or any other type passes null to
                // imStart.
                val notify = call.argument<Any?>("notify")
                KfHub.imStart(
                    ImParams(arg(call, "wsUrl"), arg(call, "apiBase"),
                        arg(call, "accessToken"), arg(call, "refreshToken")),
                    if (notify is Map<*, *>) JSONObject(notify).toString() else null)
                result.success(true)
            }
            "im.stop" -> { KfHub.imStop(); result.success(true) }
            "im.kick" -> { KfHub.im.kick(); result.success(true) }
            "im.reconnect" -> { KfHub.im.forceReconnect(); result.success(true) }
            "rt.reconnect" -> { KfHub.rt.reconnectNow(); result.success(true) }
            "im.tokens" -> {
                KfHub.imTokens(arg(call, "accessToken"), arg(call, "refreshToken"))
                result.success(true)
            }
            "im.notify" -> {
                val cfg = call.arguments
                if (cfg is Map<*, *>) KfHub.imSetNotify(JSONObject(cfg).toString())
                result.success(true)
            }
            "im.probe" -> {
                // Defaults to 8000 ms when absent. No reply is sent until the probe callback
                // fires, and the reply is posted through KfHub.main because channel results belong
                // on the platform thread.
                val ms = (call.argument<Number>("timeoutMs") ?: 8000).toLong()
                KfHub.im.probe(ms) { ok -> KfHub.main.post { result.success(ok) } }
            }
            "rt.setUi" -> {
                // Dart 侧的前后台状态
                KfHub.rt.setForeground(call.argument<Boolean>("foreground") ?: true)
                // 回前台立刻主动探活重连
                if (call.argument<Boolean>("foreground") == true) KfHub.kickAll()
                result.success(true)
            }
            "im.state" -> result.success(
                mapOf("connected" to KfHub.im.connected, "running" to KfHub.im.isRunning))
            "rt.start" -> {
                // A missing agentId becomes 0. lineLabel stays null when absent instead of
                // becoming "" like the other strings. The reply is a full snapshot taken after
                // rtStart.
                val p = RealtimeSession(
                    arg(call, "apiBaseUrl"), arg(call, "token"),
                    (call.argument<Number>("agentId") ?: 0).toLong(),
                    arg(call, "username"), arg(call, "agentName"),
                    call.argument<String>("lineLabel"))
                KfHub.rtStart(p)
                result.success(snapshot())
            }
            "rt.update" -> {
                KfHub.rtUpdate(arg(call, "apiBaseUrl"), arg(call, "token"),
                    call.argument<String>("lineLabel"))
                result.success(true)
            }
            "rt.stop" -> { KfHub.logout(); result.success(true) }
            "rt.snapshot" -> result.success(snapshot())
            "rt.probe" -> {
                // The realtime probe defaults to 15000 ms, unlike the 8000 ms default for
                // im.probe.
                val ms = (call.argument<Number>("timeoutMs") ?: 15000).toLong()
                KfHub.rt.probe(ms) { ok -> KfHub.main.post { result.success(ok) } }
            }
            "rt.takeLogout" -> result.success(KfHub.takeLogoutReason())

            "kf.start" -> {
                KfHub.kfStart(KfParams(
                    arg(call, "url"), arg(call, "username"),
                    arg(call, "token"), arg(call, "conversationId")))
                result.success(true)
            }
            "kf.stop" -> { KfHub.kfStop(); result.success(true) }
            "kf.kick" -> { KfHub.kf.kick(); result.success(true) }
            "kf.state" -> result.success(mapOf(
                "connected" to KfHub.kf.connected,
                "latencyMs" to KfHub.kf.latencyMs,
                "running" to KfHub.kf.isRunning,
            ))

            "notify.takePending" -> {
                // 开闸并取走暂存的 payload
                KfHub.uiReady = true
                // Reading and then clearing hands a parked payload out once, and a repeat call
                // returns null. Because uiReady is now true, later taps are emitted directly
                // whenever Dart is attached.
                val p = KfHub.pendingTap
                KfHub.pendingTap = null
                result.success(p)
            }

            // 文件保存到公共 Download（下载夹）
            "media.saveFile" -> {
                val path = arg(call, "path"); val name = arg(call, "name")
                // The file copy runs off the platform thread, and only the reply is posted back
                // through KfHub.main.
                Thread {
                    val s = ImMedia.saveToDownloads(ctx, path, name)
                    KfHub.main.post { result.success(s) }
                }.start()
            }

            // --- 录音录像 ---
            "media.recordStart" -> result.success(ImMedia.recordStart(activity ?: ctx))
            "media.recordStop" -> result.success(
                ImMedia.recordStop(call.argument<Boolean>("cancel") == true))
            "media.recordLevel" -> result.success(ImMedia.recordLevel())
            "media.pickFiles" -> ImMedia.pickFiles(activity,
                (call.argument<Number>("max") ?: 9).toInt(), result)
            "media.videoInfo" -> {
                // Same pattern as saveFile: video inspection runs on a worker thread and the
                // result is posted back to the main handler.
                val p = arg(call, "path")
                Thread {
                    val m = ImMedia.videoInfo(ctx, p)
                    KfHub.main.post { result.success(m) }
                }.start()
            }
            "media.openFile" -> result.success(ImMedia.openFile(activity ?: ctx,
                arg(call, "path"), call.argument<String>("name")))

            // --- 设备 & 保活 ---
            "device.id" -> {
                // If the secure-settings lookup throws, "id" is sent as null while the build
                // fields are still returned.
                val id = runCatching {
                    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                }.getOrNull()
                result.success(mapOf("id" to id, "brand" to Build.BRAND,
                    "model" to Build.MODEL, "osVersion" to "Android ${Build.VERSION.RELEASE}"))
            }
            "ka.open" -> result.success(VendorSettings.open(activity ?: ctx, arg(call, "item")))
            "ka.check" -> result.success(SelfCheck.run(ctx))
            "ka.vibrationDiagnostics" -> result.success(NotificationVibration.diagnostics(ctx))
            "ka.vibrationTest" -> result.success(NotificationVibration.request(
                ctx, longArrayOf(0, 400, 200, 400), "manual_test"))
            "ka.notificationVibration" -> {
                // posted is true only when the argument is exactly true, so a missing value counts
                // as false. The call replies null.
                NotificationVibration.notificationPosted(
                    ctx,
                    arg(call, "channel"),
                    call.argument<Boolean>("posted") == true,
                )
                result.success(null)
            }
            "ka.config" -> {
                val cfg = call.arguments
                // Arguments that are not a map leave the config unchanged, but the current config
                // is still returned, so a call with no arguments simply reads it.
                if (cfg is Map<*, *>) KfHub.setConfig(cfg)
                result.success(KfHub.config.toMap())
            }
            else -> result.notImplemented()
        }
    }
}
