/*
 * Robolectric end-to-end tests of the keep-alive plugin, driven through Driver against the stub
 * servers. Each test starts from freshProcess and, in tearDown, logs out if a login is still
 * active. The tests cover event buffering and replay, the three connections, notification taps,
 * media calls, settings, the foreground service, wake paths, session restore in a new process, and
 * screen and network changes. Private helpers bring the realtime link online, push a message and
 * wait for its ack, and list pending alarms by intent action.
 */
package com.evvano.keepalive

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Read through a getter, so it always returns the current Robolectric application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val s get() = Servers.s

    /**
     * Static fields outlive a single test in the same class loader, so each test resets them
     * first.
     */
    @Before fun setUp() = freshProcess()
    /**
     * Test 11 shows that logout also clears saved sessions, which freshProcess itself does not
     * touch.
     */
    @After fun tearDown() { if (KfHub.loggedIn) KfHub.logout() }

    /**
     * Starts realtime with the default token rt-a and polls rt.snapshot until phase reads
     * connected.
     */
    private fun Driver.online() { rtStart(); until { phase() == "connected" } }

    private fun Driver.pushMessage(id: Long): Long {
        // The content contains <br>, which the notification assertion in the no-Dart test expects
        // to read as a space.
        s.pushRealtime(JSONObject().put("type", "message")
            .put("data", JSONObject().put("id", id).put("content", "你好<br>在吗").put("conversationId", "c-9")))
        // Waiting for the stub to record id as acked proves the message went through the plugin's
        // ack path.
        until { id in s.ackedIds }
        // The extra 300 ms of idling lets follow-up work, such as posting a notification, run
        // before the caller asserts.
        engine.idle(300)
        return id
    }

    /**
     * Matches each scheduled alarm by the action of the intent saved in its PendingIntent.
     */
    private fun alarms(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == action }

    // 1. 引擎挂载、Activity 附着：Dart 未监听时事件进缓冲，监听后重放
    @Test
    fun eventsWaitForDartThenReplay() {
        val d = Driver(listen = false)
        d.online()
        d.pushMessage(1001)
        // The activity is attached but nothing listens, so the message is held rather than shown
        // as a notification.
        assertTrue(d.notes().isEmpty())
        d.listen()
        // Calling listen() replays the held event, and event() waits for it to arrive.
        val e = d.event("rt.event")
        assertEquals("message", e["type"])
        assertTrue((e["data"] as String).contains("1001"))
    }

    // 2. 实时登录、心跳 RTT、探活、换线路、重连与停止
    @Test
    fun realtimeLogsInHeartbeatsAndStops() {
        val d = Driver()
        d.rtStart()
        d.until { d.phase() == "connected" }
        // Waits for a status event that carries rttMs, which shows a heartbeat ack round trip, and
        // requires lastAckAt on that same event.
        assertNotNull(d.event("rt.status") { it["rttMs"] != null }["lastAckAt"])
        assertTrue(d.events.any { it["e"] == "rt.log" && it["type"] == "connected" })
        assertEquals(true, d.ask("rt.probe", mapOf("timeoutMs" to 5000)))
        // Switches to token rt-b and a new line label. The test waits for a line log and then a
        // connection using the new token.
        d.ask("rt.update", mapOf("apiBaseUrl" to s.apiBase, "token" to "rt-b", "lineLabel" to "线路二"))
        d.event("rt.log") { it["type"] == "line" }
        d.until { d.phase() == "connected" && KfHub.rt.currentSession?.token == "rt-b" }
        d.ask("rt.setUi", mapOf("foreground" to false))
        d.ask("rt.reconnect")
        // Three connected logs are expected: the first connect, the reconnect after the line
        // switch, and the one after rt.reconnect.
        d.until { d.events.count { it["e"] == "rt.log" && it["type"] == "connected" } >= 3 }
        d.ask("rt.stop")
        d.until { d.phase() == "stopped" }
        // Stopping realtime also ends the login.
        assertFalse(KfHub.loggedIn)
    }

    // 3. 实时事件：Dart 在时转发并批量回执
    @Test
    fun realtimeEventsReachDartAndAreAcked() {
        val d = Driver()
        d.online()
        d.pushMessage(1002)
        val e = d.event("rt.event") { (it["data"] as String).contains("1002") }
        // Message events reach Dart and are marked acked.
        assertEquals(true, e["acked"])
        s.pushRealtime(JSONObject().put("type", "come_order").put("data", JSONObject().put("count", 2)))
        // A come_order event is forwarded with acked false, so only message events are acked here.
        assertEquals(false, d.event("rt.event") { it["type"] == "come_order" }["acked"])
    }

    // 3. Dart 不在：原生通知；force_logout 原生登出并留下原因
    @Test
    fun withoutDartEventsBecomeNotificationsAndForceLogout() {
        val d = Driver(listen = false)
        // Detaching the activity with no listener is the no-Dart case, in which events become
        // native notifications.
        d.engine.plugin.onDetachedFromActivity()
        d.online()
        d.pushMessage(1003)
        // Notification 7301 carries the title and the body, with <br> turned into a space.
        assertEquals("综合消息 · 新消息" to "你好 在吗", d.notes()[7301])
        s.pushRealtime(JSONObject().put("type", "force_logout").put("data", JSONObject().put("reason", "管理员下线")))
        d.until { !KfHub.loggedIn }
        d.engine.idle(100)
        // After force_logout, only notification 7305 remains, so the message notification has been
        // removed.
        assertEquals(setOf(7305), d.notes().keys)
        // The logout reason can be taken once; the second take returns null.
        assertEquals("管理员下线", d.ask("rt.takeLogout"))
        assertNull(d.ask("rt.takeLogout"))
    }

    // 3. rt.unauthorized：Dart 在时为事件，不在时原生登出
    @Test
    fun unauthorizedReachesDartOrLogsOutNatively() {
        val n = Driver(listen = false)
        n.engine.plugin.onDetachedFromActivity()
        // rt-unknown is not among the stub's realtime tokens, so the login is refused.
        n.rtStart("rt-unknown")
        n.until { n.notes().containsKey(7305) }
        // With no reason supplied, the default expiry message is stored.
        assertEquals("登录已过期或在其他设备登录，请重新登录", n.ask("rt.takeLogout"))
        val d = Driver()
        // This driver listens, so the same refusal arrives as an rt.unauthorized event instead of
        // a native logout.
        d.rtStart("rt-unknown")
        d.event("rt.unauthorized")
    }

    // 4. 内部客服：认证、推送帧与收条、被拒
    @Test
    fun kfAuthenticatesFramesAreReceiptedAndRejectionStops() {
        val d = Driver()
        d.kfStart()
        d.event("kf.state") { it["connected"] == true }
        assertEquals(true, (d.ask("kf.state") as Map<*, *>)["running"])
        // Pushes a frame carrying id k-1; the test then expects it forwarded as kf.frame and
        // receipted back to the stub.
        s.pushKf("""{"cmd":2,"data":{"id":"k-1","content":"内部消息"}}""")
        d.event("kf.frame") { (it["frame"] as String).contains("k-1") }
        d.until { "k-1" in s.kfReceipts }
        d.ask("kf.kick")
        d.ask("kf.stop")
        d.event("kf.state") { it["connected"] == false }
        // kf-bad is not among the stub's kf tokens. The test expects a cmd 10 frame and then
        // running false.
        d.kfStart("kf-bad")
        d.event("kf.frame") { (it["frame"] as String).contains("\"cmd\":10") }
        d.until { (d.ask("kf.state") as Map<*, *>)["running"] == false }
    }

    // 5. 小微信：过期令牌先刷新、登录、探活、被顶下线
    @Test
    fun imRefreshesLogsInAndStopsWhenKicked() {
        val d = Driver()
        // Starting with an expired access token must trigger a refresh first; im.tokens reports
        // the new token.
        d.imStart(access = EXPIRED_JWT)
        val t = d.event("im.tokens")
        assertTrue(t["accessToken"] != EXPIRED_JWT)
        d.event("im.state") { it["connected"] == true }
        assertEquals(true, d.ask("im.probe", mapOf("timeoutMs" to 3000)))
        d.ask("im.tokens", mapOf("accessToken" to s.imAccessToken, "refreshToken" to s.imRefreshToken))
        d.ask("im.notify", mapOf("userId" to 1, "sound" to false))
        // The notify map is stored as a JSON string with its keys in insertion order.
        assertEquals("{\"userId\":1,\"sound\":false}", KfHub.imNotify)
        d.ask("im.reconnect")
        // Exactly two connected states are expected: the first connect and the one after
        // im.reconnect.
        d.until { d.events.count { it["e"] == "im.state" && it["connected"] == true } == 2 }
        d.ask("im.kick")
        // After im.kick, the stub's {"cmd":2} frame is forwarded and the client ends up not
        // running.
        s.pushIm("""{"cmd":2}""")
        d.event("im.frame") { it["frame"] == "{\"cmd\":2}" }
        d.until { (d.ask("im.state") as Map<*, *>)["running"] == false }
        d.ask("im.stop")
    }

    // 6. 点通知：冷启动的 payload 暂存待取；界面就绪后的新 Intent 直接发 tap
    @Test
    fun notificationTapsReachDart() {
        // Sets the activity intent before attach, which stands for a cold start from a
        // notification tap.
        val d = Driver { it.activity.intent = Intent().putExtra("kf_payload", "c-1") }
        // The pending payload is handed out once, then cleared.
        assertEquals("c-1", d.ask("notify.takePending"))
        assertNull(d.ask("notify.takePending"))
        // A new intent that arrives once the UI is running is sent straight to Dart as a tap
        // event.
        d.engine.binding.newIntent(Intent().putExtra("kf_payload", "c-2"))
        assertEquals("c-2", d.event("tap")["payload"])
        // A launch carrying FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY leaves no pending payload.
        val h = Driver { it.activity.intent = Intent().putExtra("kf_payload", "old").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) }
        assertNull(h.ask("notify.takePending"))
    }

    // 7. 媒体
    @Test
    fun mediaCalls() {
        val d = Driver()
        val f = File(app.cacheDir, "a.txt").apply { writeText("hello") }
        // Saving an existing file returns a content URI; a missing path returns null.
        assertTrue((d.ask("media.saveFile", mapOf("path" to f.path, "name" to "a.txt")) as String).startsWith("content://"))
        assertNull(d.ask("media.saveFile", mapOf("path" to "/none/x", "name" to "x")))

        // recordStart returns false until RECORD_AUDIO is granted.
        assertEquals(false, d.ask("media.recordStart"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, d.ask("media.recordStart"))
        assertTrue((d.ask("media.recordLevel") as Double) in 0.0..1.0)
        assertTrue(((d.ask("media.recordStop") as Map<*, *>)["path"] as String).endsWith(".m4a"))
        // A second stop returns null, since nothing is recording.
        assertNull(d.ask("media.recordStop"))

        val v = File(app.cacheDir, "v.mp4").apply { writeText("x") }
        for ((k, value) in listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "640",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "480", MediaMetadataRetriever.METADATA_KEY_DURATION to "1500",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90"))
            // Registers metadata with the shadow retriever under this file's data source, so
            // videoInfo can read it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(v.path), k, value)
        // The expected map order is width, height, durationMs, rotation. A file with no registered
        // metadata gives null.
        assertEquals("{width=640, height=480, durationMs=1500, rotation=90}",
            d.ask("media.videoInfo", mapOf("path" to v.path)).toString())
        assertNull(d.ask("media.videoInfo", mapOf("path" to f.path)))

        // The "none" sentinel tells no reply yet apart from a null reply.
        var picked: Any? = "none"
        d.engine.call("media.pickFiles", mapOf("max" to 1)) { _, r -> picked = r }
        val req = shadowOf(d.engine.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // Delivers the picked file as the activity result; activityResult returns true for a
        // request it handled.
        assertTrue(d.engine.binding.activityResult(req.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))))
        d.until { picked != "none" }
        assertEquals("a.txt", ((picked as List<*>).single() as Map<*, *>)["name"])
        d.engine.call("media.pickFiles", null) { _, r -> picked = r }
        // A cancelled pick replies with an empty list, and the assertion follows without waiting.
        d.engine.binding.activityResult(shadowOf(d.engine.activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Any>(), picked)

        val uri = FileProvider.getUriForFile(app, "com.evvano.fileprovider", f)
        // Returns false while no app resolves the view intent.
        assertEquals(false, d.ask("media.openFile", mapOf("path" to f.path)))
        // Registers a viewer for ACTION_VIEW on this URI with the octet-stream type, so openFile
        // can find a target.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "viewer.V" } })
        assertEquals(true, d.ask("media.openFile", mapOf("path" to f.path, "name" to "a.txt")))
        val open = shadowOf(d.engine.activity).nextStartedActivity
        assertEquals(uri, open.data)
        // The started intent must grant read permission on the content URI.
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(false, d.ask("media.openFile", mapOf("path" to "/none/x")))

        d.engine.plugin.onDetachedFromActivity()
        // With no activity, ask returns the error as "code: message", with code no_activity.
        assertTrue((d.ask("media.pickFiles") as String).startsWith("no_activity"))
    }

    // 8. 设备与保活设置
    @Test
    fun deviceAndKeepAliveSettings() {
        val d = Driver()
        val dev = d.ask("device.id") as Map<*, *>
        assertTrue(dev.containsKey("id") && (dev["osVersion"] as String).startsWith("Android"))
        // Registers a handler for the overlay settings intent on this package's URI; ka.open then
        // returns the item name.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.evvano")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "settings.S" } })
        assertEquals("overlay", d.ask("ka.open", mapOf("item" to "overlay")))
        val cfg = d.ask("ka.config", mapOf("wakeIntervalSec" to 120.0, "onePixel" to true)) as Map<*, *>
        // A fractional 120.0 is stored as the integer 120.
        assertEquals(120, cfg["wakeIntervalSec"])
        val check = d.ask("ka.check") as Map<*, *>
        assertEquals(false, check["loggedIn"])
        assertEquals(true, (check["config"] as Map<*, *>)["onePixel"])
        d.ask("ka.vibrationTest")
        d.ask("ka.notificationVibration", mapOf("channel" to "kf_message_v2", "posted" to true))
        val sources = ((d.ask("ka.vibrationDiagnostics") as Map<*, *>)["recentEvents"] as List<*>).map { (it as Map<*, *>)["source"] }
        // Both the manual vibration test and the reported notification vibration show up in the
        // recent diagnostics events.
        assertTrue("manual_test" in sources && "dart_background_notification" in sources)
    }

    // 9. 保活服务：前台通知、按配置持锁、划走后排重启、登出收尾
    @Test
    fun keepAliveServiceRunsWhileLoggedIn() {
        val d = Driver()
        d.online()
        // Going online starts KeepAliveService.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component?.className)
        d.ask("ka.config", mapOf("title" to "工作台在线", "permanentWakeLock" to true, "wifiLock" to true,
            "guardProcess" to true, "silentAudio" to true, "hideRecent" to true))
        // Robolectric records the service start but does not run it, so the test builds and
        // creates the service by hand.
        val svc = Robolectric.buildService(KeepAliveService::class.java).create().get()
        assertEquals(KeepAliveService.NOTIFY_ID, shadowOf(svc).lastForegroundNotificationId)
        // The foreground notification picks up the configured title.
        d.until { d.notes()[KeepAliveService.NOTIFY_ID]?.first == "工作台在线" }
        // permanentWakeLock true means the latest wake lock is expected to be held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(KeepAliveService.getRunning())
        val shadowApp = shadowOf(app as android.app.Application)
        assertEquals(1, shadowApp.boundServiceConnections.size)
        // Robolectric 解绑时回调 onServiceDisconnected（真机不会），再解绑即循环；按真机对重复解绑抛异常
        shadowApp.setUnbindServiceShouldThrowIllegalArgument(true)
        // Removing the task schedules exactly one restart alarm.
        svc.onTaskRemoved(null)
        assertEquals(1, alarms(WakeAlarm.ACTION_RESTART).size)
        // Stopping realtime releases the wake lock, removes the foreground notification and
        // cancels the restart alarm.
        d.ask("rt.stop")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(d.notes().containsKey(KeepAliveService.NOTIFY_ID))
        assertTrue(alarms(WakeAlarm.ACTION_RESTART).isEmpty())
        // 未登录时新建的服务立即自停
        val idle = Robolectric.buildService(KeepAliveService::class.java).create().get()
        assertTrue(shadowOf(idle).isStoppedBySelf)
    }

    // 10. 唤醒：闹钟、周期任务、崩溃保护都走到 KfHub.onWake
    @Test
    fun wakeUpsEndInOnWake() {
        val d = Driver()
        d.online()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires the single pending wake alarm. The resulting wake event carries the alarm reason,
        // and one wake alarm is still pending afterwards.
        am.fireAlarm(alarms(WakeAlarm.ACTION_WAKE).single())
        d.event("wake") { it["reason"] == "闹钟唤醒" }
        assertEquals(1, alarms(WakeAlarm.ACTION_WAKE).size)
        // Calling the installed default handler directly leads to one restart alarm.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("测试"))
        assertEquals(1, alarms(WakeAlarm.ACTION_RESTART).size)
        // Clock mode needs exact alarms to be permitted; with that, an alarm clock is set.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        d.ask("ka.config", mapOf("alarmMode" to "clock"))
        assertNotNull(app.getSystemService(AlarmManager::class.java)!!.nextAlarmClock)

        val job = Robolectric.buildService(KeepAliveJob::class.java).create().get()
        // The job id 7501 matches the pending job checked below.
        val params = JobParameters(null, null, 7501, PersistableBundle(), Bundle(), null, 0,
            false, false, false, null, null, null)
        // onStartJob returns true, so the job finishes asynchronously; the test waits for
        // isJobFinished.
        assertTrue(job.onStartJob(params))
        d.event("wake") { it["reason"] == "周期任务" }
        d.until { shadowOf(job).isJobFinished }
        val js = app.getSystemService(JobScheduler::class.java)!!
        assertNotNull(js.getPendingJob(7501))
        // Turning periodicJob off cancels the pending job 7501.
        d.ask("ka.config", mapOf("periodicJob" to false))
        assertNull(js.getPendingJob(7501))
    }

    // 11. 新进程（由闹钟拉起）恢复已存的会话与配置并重连；登出后不再恢复
    @Test
    fun newProcessRestoresSavedSessions() {
        val d = Driver()
        d.online()
        d.kfStart(); d.imStart()
        d.ask("ka.config", mapOf("wakeIntervalSec" to 900))
        d.until { KfHub.kf.connected && KfHub.im.connected }
        // Wipes static state while leaving saved sessions and config in place, which simulates the
        // process dying.
        freshProcess()
        // A wake broadcast stands for the alarm that starts the new process; it must restore all
        // three connections.
        app.sendBroadcast(Intent(app, WakeReceiver::class.java).setAction(WakeAlarm.ACTION_WAKE))
        d.until { KfHub.loggedIn && KfHub.online() && KfHub.kf.connected && KfHub.im.connected }
        // The saved wakeIntervalSec and the line label are restored along with the sessions.
        assertEquals(900, KfHub.config.wakeIntervalSec)
        assertEquals("线路一", KfHub.rt.currentSession?.lineLabel)
        KfHub.logout()
        freshProcess()
        // After logout and a fresh init, nothing is restored and no kf session is saved.
        KfHub.init(app)
        assertFalse(KfHub.loggedIn)
        assertNull(SessionStore.loadKf(app))
    }

    // 12. 屏幕与网络
    @Test
    fun screenAndNetworkChangesReachTheConnections() {
        val d = Driver()
        d.online()
        d.ask("ka.config", mapOf("onePixel" to true))
        // Allowing overlays together with onePixel lets a screen-off event start OnePixelActivity.
        ShadowSettings.setCanDrawOverlays(true)
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        pm.turnScreenOn(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        d.event("screen") { it["on"] == false }
        assertEquals(OnePixelActivity::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component?.className)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        d.event("screen") { it["on"] == true }

        // Exactly one network callback is registered; the test drives it directly.
        val cb = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val n1 = ShadowNetwork.newInstance(1)
        cb.onAvailable(n1)
        // Losing the only network moves realtime to disconnected.
        cb.onLost(n1)
        d.until { d.phase() == "disconnected" }
        // A different network becoming available brings realtime back to connected.
        cb.onAvailable(ShadowNetwork.newInstance(2))
        d.until { d.phase() == "connected" }
    }
}
