// 示例：代 Flutter 引擎的那一份——在 Robolectric（Android 宿主）里把插件挂到引擎与 Activity 上，
// 逐行读调用文件，按引擎的方式发到 kf_keepalive，打印每个回复、每个事件与系统通知的变化。
package com.evvano.example

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.evvano.keepalive.KfKeepAlivePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** 引擎：插件、消息通道与 Activity 绑定。 */
class Engine {
    /**
     * Application taken from the Robolectric environment. notifications() reads its
     * NotificationManager, and ExampleRun passes it to Device as an Application.
     */
    val app: Context = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val plugin = KfKeepAlivePlugin()
    /**
     * setup() drives the Activity through create, start and resume, so the plugin is bound to a
     * live Activity.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val binding = ActivityPluginBinding(activity)

    /**
     * Attaches to the engine before the Activity, in the engine's order, and returns this so that
     * Engine().attach() can be chained.
     */
    fun attach(): Engine {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(binding)
        return this
    }

    /**
     * Registers a sink on EVENTS that forwards each success event to onEvent. Only success is
     * overridden.
     */
    fun listen(onEvent: (Any?) -> Unit) = messenger.listen(EVENTS, object : EventChannel.EventSink {
        override fun success(event: Any?) = onEvent(event)
    })

    /**
     * Sends method on METHODS and reports the outcome as a kind string: "success" with the result,
     * "error" with "code: message", or "notImplemented" with null.
     */
    fun call(method: String, args: Any?, onReply: (String, Any?) -> Unit) =
        messenger.invokeMethod(METHODS, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = onReply("success", result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                onReply("error", "$errorCode: $errorMessage")
            override fun notImplemented() = onReply("notImplemented", null)
        })

    /** 等待 [ms] 毫秒，其间主线程 Looper 随真实时间推进，插件投递的工作得以执行。 */
    fun idle(ms: Long, onTick: () -> Unit = {}) {
        // The deadline is wall-clock time. The do-while makes at least one pass even when ms is 0,
        // so due looper work and one onTick still run.
        val end = System.currentTimeMillis() + ms
        do {
            // Each pass moves the paused main looper's clock 20 ms and runs whatever falls due,
            // then sleeps 20 ms of real time. For ms = 200 that is about ten passes, or fewer if
            // the sleeps overrun.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            onTick()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** 系统当前持有的通知：id → (标题, 正文)。 */
    fun notifications(): Map<Int, Pair<String?, String?>> {
        // associate keeps the last entry for each id, so two notifications that share an id under
        // different tags show as one.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.activeNotifications.associate { sb ->
            val e = sb.notification.extras
            sb.id to (e.getCharSequence(Notification.EXTRA_TITLE)?.toString() to e.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        }
    }

    companion object {
        /**
         * The tests and ExampleRun cancel EVENTS to act as Dart no longer listening.
         */
        const val METHODS = "kf_keepalive"
        const val EVENTS = "kf_keepalive/events"

        /** JSON 转成引擎交给插件的 Map / List / 基本类型。 */
        fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
            // JSONObject.NULL is a sentinel object and must be matched before else. For example,
            // {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
            JSONObject.NULL -> null
            else -> v
        }
    }
}

/** 代系统的那一份：建起、启动、销毁应用启停的服务，到点触发闹钟。 */
class Device(app: Application) {
    /**
     * Robolectric shadow that records the application's startService and stopService intents
     * instead of running them.
     */
    private val system = shadowOf(app)
    /**
     * Created services, keyed by class name. Each entry lives until its stop is seen.
     */
    private val services = HashMap<String, ServiceController<Service>>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Raised before each delivery, so the first onStartCommand gets 1.
     */
    private var startId = 0

    // Robolectric 每次解绑都回调 onServiceDisconnected（真机不会），守护连接会反复解绑；按真机让未绑定的解绑抛异常
    init { system.setUnbindServiceShouldThrowIllegalArgument(true) }

    /**
     * Each tick drains queued starts, then queued stops, then fires at most one due alarm. Because
     * of this order, a service started and stopped within one tick is created, started and then
     * destroyed.
     */
    fun tick() {
        while (true) {
            // nextStartedService consumes the intent, so the continue for intents without a
            // component cannot loop.
            val i = system.nextStartedService ?: break
            val name = i.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            // The first start of a class builds and creates the service. Later starts reuse the
            // controller and only deliver onStartCommand with the new intent.
            c.withIntent(i).startCommand(0, ++startId)
        }
        // A stop for a class that was never started finds no controller and destroys nothing.
        while (true) services.remove((system.nextStoppedService ?: break).component?.className)?.destroy()
        // Elapsed-realtime types compare against SystemClock.elapsedRealtime() and other types
        // against wall-clock ms. For example, an ELAPSED_REALTIME_WAKEUP alarm at 5000 fires once
        // elapsedRealtime reaches 5000. Other due alarms wait for later ticks.
        alarms.scheduledAlarms.firstOrNull {
            val now = if (it.type == AlarmManager.ELAPSED_REALTIME || it.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
                SystemClock.elapsedRealtime() else System.currentTimeMillis()
            it.triggerAtTime <= now
        }?.let { alarms.fireAlarm(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val engine = Engine().attach()
        val listener: (Any?) -> Unit = { println("event  $it") }
        engine.listen(listener)
        val device = Device(engine.app as Application)
        // Last map that was printed. watch prints only when the current map differs from it.
        var shown = engine.notifications()
        // Runs on every idle pass: it advances services and alarms, then prints the notifications
        // if they changed.
        val watch = {
            device.tick()
            val now = engine.notifications()
            if (now != shown) {
                println("notifications " + now.entries.joinToString("; ") { (id, t) -> "#$id ${t.first} | ${t.second}" })
                shown = now
            }
        }
        // The path comes from the calls system property. Lines run in order, and each finishes
        // before the next begins.
        for (raw in File(System.getProperty("calls")).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("//")) continue
            val j = JSONObject(line)
            when {
                j.has("wait") -> engine.idle(j.getLong("wait"), watch)
                // 界面退到后台：Dart 停止监听、Activity 解绑，之后事件交原生处理
                j.has("detach") -> { engine.messenger.cancel(Engine.EVENTS); engine.plugin.onDetachedFromActivity() }
                else -> {
                    // Any other line must carry method. getString throws if it is missing, which
                    // fails the run.
                    val method = j.getString("method")
                    println("call   $method ${j.opt("args") ?: ""}")
                    // plain() turns JSON args into Map, List and primitives before the plugin sees
                    // them.
                    engine.call(method, Engine.plain(j.opt("args"))) { kind, v -> println("reply  $method $kind ${v ?: ""}") }
                    // 200 ms of idling lets the reply, and any work it posts, run before the next
                    // line.
                    engine.idle(200, watch)
                }
            }
        }
    }
}

/** 用法：-Dcalls=调用文件（每行一个 JSON：{"method":…, "args":…}、{"wait": 毫秒}、{"detach": true}）。 */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val r = JUnitCore.runClasses(ExampleRun::class.java)
    r.failures.forEach { println(it.trace) }
    // Failure traces are printed first. The exit code is 0 only if every test passed.
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}
