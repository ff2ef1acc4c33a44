/*
 * Robolectric tests of the plugin's native rules: event routing between the UI and native alerts,
 * kick, ban and forced logout handling, alert text and de-duplication, drop-count alerts,
 * SessionStore key isolation, and vibration clamping. They push frames and events straight into
 * KfHub's private listeners, fetched by reflection, then run the main looper and check
 * notifications by id and the stored sessions.
 */
package com.evvano.keepalive

import android.content.Context
import android.os.Looper
import com.evvano.example.Engine
import com.evvano.keepalive.core.ImListener
import com.evvano.keepalive.core.ImParams
import com.evvano.keepalive.core.KfListener
import com.evvano.keepalive.core.KfParams
import com.evvano.keepalive.core.RealtimeListener
import com.evvano.keepalive.core.RealtimeSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AndroidRulesTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Every test starts with freshProcess() and with NativeAlerts' notifications cancelled.
     */
    @Before fun setUp() { freshProcess(); NativeAlerts.cancelAll(app) }

    /**
     * Reads a static private field of KfHub by name; get(null) works because the field is static.
     */
    private fun <T> hubListener(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return KfHub::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as T
    }

    /**
     * Fetched again on each access, so these always return the listener KfHub holds now.
     */
    private val rt get() = hubListener<RealtimeListener>("rtListener")
    private val kf get() = hubListener<KfListener>("kfListener")
    private val im get() = hubListener<ImListener>("imListener")

    /**
     * Runs the tasks already due without moving the looper clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun routingBuffersForAnAttachedUiThenFallsBackToNative() {
        val d = Driver(listen = false)
        // With no listener yet, the first idle shows no alert. The native notification 7303
        // appears only after the clock moves 15 s.
        kf.onFrame("""{"cmd":2,"data":{"content":"a"}}""")
        idle()
        assertTrue(d.notes().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("内部客服 · 新消息" to "a", d.notes()[7303])
        // Once listening, the next frame arrives as a kf.frame event.
        d.listen()
        kf.onFrame("""{"cmd":2,"data":{"content":"b"}}""")
        d.event("kf.frame") { (it["frame"] as String).contains("\"b\"") }
        // Cancelling the event channel and detaching from the Activity means later frames are
        // handled natively again; the last frame, "d", ends up as the 7303 text.
        d.engine.messenger.cancel(Engine.EVENTS)
        d.engine.plugin.onDetachedFromActivity()
        kf.onFrame("""{"cmd":2,"data":{"content":"c","senderType":1}}""")
        kf.onFrame("""{"cmd":2,"data":{"content":"d"}}""")
        idle()
        assertEquals("内部客服 · 新消息" to "d", d.notes()[7303])
    }

    @Test
    fun nativeKickBanAndRejectionStopTheirConnections() {
        val d = Driver(listen = false)
        d.engine.plugin.onDetachedFromActivity()
        val p = ImParams("ws://127.0.0.1:1/im", "http://127.0.0.1:1", "a", "r")
        KfHub.imStart(p, null)
        // IM cmd 2 raises notification 7306 and clears the stored IM session.
        im.onFrame("""{"cmd":2}""")
        idle()
        assertEquals("小微信已下线" to "您的小微信已在其他地方登录", d.notes()[7306])
        assertNull(SessionStore.loadIm(app))
        KfHub.imStart(p, null)
        // Type 51 leaves the session stored, while type 50 shows its content as the ban reason and
        // clears the session.
        im.onFrame("""{"cmd":5,"data":{"type":51}}""")
        idle()
        assertTrue(SessionStore.loadIm(app) != null)
        im.onFrame("""{"cmd":5,"data":{"type":50,"content":"违规"}}""")
        idle()
        assertEquals("小微信账号已被封禁" to "违规", d.notes()[7306])
        assertNull(SessionStore.loadIm(app))

        KfHub.kfStart(KfParams("ws://127.0.0.1:1/kf", "u", "t", "c"))
        // KF cmd 10 clears the KF session and raises no 7303 alert.
        kf.onFrame("""{"cmd":10}""")
        idle()
        assertNull(SessionStore.loadKf(app))
        assertFalse(d.notes().containsKey(7303))
    }

    @Test
    fun forceLogoutReasonFallsBackInOrder() {
        Driver(listen = false).engine.plugin.onDetachedFromActivity()
        // disableReason is used when present. Both {} and invalid JSON fall back to the default
        // reason, and each reason is read once through takeLogoutReason.
        for ((data, reason) in listOf("""{"disableReason":"已禁用"}""" to "已禁用",
                "{}" to "账号已在后台被强制下线", "not json" to "账号已在后台被强制下线")) {
            rt.onEvent("force_logout", data, false)
            idle()
            assertEquals(reason, KfHub.takeLogoutReason())
        }
    }

    @Test
    fun messageAlertsStripMarkupAndCountUnread() {
        val d = Driver(listen = false)
        // Expected output: tags are removed, <br/> becomes a space, &amp; is decoded once, <img>
        // becomes [图片], and the trailing 【开启接单】 is dropped.
        NativeAlerts.onRealtimeEvent(app, "message", """{"content":"<p>a<br/>b &amp;lt; <img src=x></p>【开启接单】"}""")
        assertEquals("综合消息 · 新消息" to "a b &lt; [图片]", d.notes()[7301])
        // A second message switches the title to an unread count of 2, and messageType 2 is shown
        // as [图片].
        NativeAlerts.onRealtimeEvent(app, "message", """{"content":"x","messageType":2}""")
        assertEquals("你有 2 条新消息" to "[图片]", d.notes()[7301])
        // A message with senderType 2 leaves the alert unchanged.
        NativeAlerts.onRealtimeEvent(app, "message", """{"content":"y","senderType":2}""")
        assertEquals("你有 2 条新消息" to "[图片]", d.notes()[7301])
    }

    @Test
    fun imAlertsUseNamesAndSkipDndOwnAndRepeatedTeamEvents() {
        val d = Driver(listen = false)
        // Names come from friends and groups. Sender 8 is on the dnd list and user 1 is the
        // current user, so neither raises an alert.
        val notify = """{"userId":1,"friends":{"7":"张三"},"groups":{"9":"项目群"},"dnd":["P-8"]}"""
        fun frame(json: String): Pair<String?, String?>? {
            NativeAlerts.cancelAll(app)
            NativeAlerts.onImFrame(app, JSONObject(json), notify)
            return d.notes()[7306]
        }
        assertEquals("小微信 · 张三" to "[表情包]hi", frame("""{"cmd":3,"data":{"type":0,"sendId":7,"content":"[[emoji:3]]hi"}}"""))
        assertNull(frame("""{"cmd":3,"data":{"type":0,"sendId":8,"content":"x"}}"""))
        assertNull(frame("""{"cmd":3,"data":{"type":0,"sendId":1,"recvId":7,"content":"x"}}"""))
        // Status 3, a dnd sender and the user's own messages raise nothing. An unknown sender
        // falls back to 小微信 and [消息], and type 100 uses the system-notice wording.
        assertNull(frame("""{"cmd":3,"data":{"type":0,"sendId":7,"status":3}}"""))
        assertEquals("小微信 · 项目群" to "李四: [图片]", frame("""{"cmd":4,"data":{"type":1,"sendId":5,"groupId":9,"sendUserName":"李四"}}"""))
        assertEquals("小微信 · 小微信" to "[消息]", frame("""{"cmd":3,"data":{"type":0,"sendId":6}}"""))
        assertEquals("小微信 · 融通重要通知" to "您有一条新的系统通知", frame("""{"cmd":3,"data":{"type":100,"sendId":0}}"""))
        val team = """{"cmd":5,"data":{"eventType":"TEAM_MESSAGE","notify":true,"teamId":3,"messageId":77,"teamName":"组","preview":"p"}}"""
        assertEquals("小微信 · 组" to "p", frame(team))
        // The same team messageId raises nothing the second time.
        assertNull(frame(team))
    }

    @Test
    fun dropCountAlertsOnlyOnFreshRises() {
        val d = Driver(listen = false)
        fun drop(c: Int, t: Long): Boolean {
            // A new vibration record is detected by identity: the last entry must be a different
            // object.
            val last = NotificationVibration.recent().lastOrNull()
            NativeAlerts.onRealtimeEvent(app, "drop_order_update", """{"count":$c,"updateTime":$t}""")
            return NotificationVibration.recent().lastOrNull() !== last
        }
        // Expected sequence: 3@100 alerts; 5@50, which is older, changes nothing; 2@200 is silent;
        // 2@300 alerts.
        assertTrue(drop(3, 100))
        assertEquals("融通待处理提醒" to "上游提醒 3 条待处理，点击查询分类", d.notes()[7302])
        assertFalse(drop(5, 50))
        assertTrue(d.notes()[7302]!!.second!!.contains("3 条"))
        assertFalse(drop(2, 200))
        assertTrue(drop(2, 300))
        // Dart reporting updateTime 400 makes the older 350 update silent, and count 0 removes
        // notification 7302.
        NativeAlerts.observeDartEvent("drop_order_update", """{"count":9,"updateTime":400}""")
        assertFalse(drop(9, 350))
        assertFalse(drop(0, 500))
        assertNull(d.notes()[7302])
    }

    @Test
    fun sessionStoreNullsClearOnlyTheirEntry() {
        val p = ImParams("ws", "api", "a", "r")
        SessionStore.saveIm(app, p, """{"userId":1}""")
        // Saving with a null notify replaces the IM entry and keeps the notify string.
        SessionStore.saveIm(app, p.copy(accessToken = "b"), null)
        assertEquals("b", SessionStore.loadIm(app)?.accessToken)
        assertEquals("""{"userId":1}""", SessionStore.loadImNotify(app))
        SessionStore.saveIm(app, null, null)
        assertNull(SessionStore.loadIm(app))
        assertEquals("""{"userId":1}""", SessionStore.loadImNotify(app))
        val s = RealtimeSession("http://a", "t", 3, "u", "n")
        SessionStore.saveRealtime(app, s)
        assertEquals(s, SessionStore.loadRealtime(app))
        // clear also removes the notify string that saveIm(null, null) kept.
        SessionStore.clear(app)
        assertNull(SessionStore.loadRealtime(app))
        assertNull(SessionStore.loadImNotify(app))
    }

    @Test
    fun vibrationPatternIsCutAndClamped() {
        NotificationVibration.request(app, LongArray(25) { if (it == 0) -10 else 9000 }, "clamp")
        val e = NotificationVibration.recent().last()
        assertEquals("clamp", e["source"])
        // 25 entries are cut to 20, the negative one becomes 0, and 9000 is clamped to 5000.
        assertEquals(listOf(0L) + List(19) { 5000L }, e["patternMs"])
    }
}
