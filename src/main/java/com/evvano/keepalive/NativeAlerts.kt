/*
 * Turns realtime order and message events, internal support frames and IM frames into
 * high-priority notifications, each paired with an mp3 from the Flutter assets and a vibration
 * request. Every post goes through notify, which creates the silent channel on demand and attaches
 * a launch intent carrying a payload extra. Every sound goes through play, which first asks
 * AlertSoundGate whether that resource and priority may sound now. Order and pending sounds that
 * must wait are reposted on a main-looper Handler, and those retries are dropped when Dart reports
 * a pending count, attaches, or cancelAll runs. The counters, the current player and the team
 * dedupe set live in this object and are shared by every caller; only teamEvents is synchronized.
 */
package com.evvano.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evvano.keepalive.core.AlertSoundGate
import org.json.JSONArray
import org.json.JSONObject

/**
 * 原生提醒：来单/待处理/消息/IM 通知，配合 assets 内 mp3 播放与震动。
 * Dart 接管后取消待补播的提醒。
 *
 * 声音映射：
 *   来单（come_order count>0）   → order_knock + vibrate[0,400,200,400]
 *   待处理计数上升              → diaodan + vibrate[0,800,300,800,300,800]
 *   客户消息                    → message_new 系列 + vibrate[0,400,200,400]
 */
object NativeAlerts {
    /**
     * ensureChannel creates this channel with no sound and no vibration, so the mp3 and
     * NotificationVibration are the only alerts.
     */
    private const val CHANNEL = "kf_native_alert_v2"
    /**
     * Extra key read on launch; values set below include a conversation id, "rt_orders", "drop",
     * "kf" and "im:..." strings, or no extra at all.
     */
    const val EXTRA_PAYLOAD = "kf_payload"
    /**
     * One fixed id per alert kind, so a new alert replaces the previous one of that kind; notify
     * also uses it as the PendingIntent request code.
     */
    private const val ID_MESSAGE = 7301
    private const val ID_DROP = 7302
    private const val ID_KF = 7303
    private const val ID_COME = 7304
    private const val ID_LOGOUT = 7305
    private const val ID_IM = 7306


    /**
     * Only the latest player is kept; play releases it before starting another, so a new sound
     * cuts off the current one.
     */
    private var player: MediaPlayer? = null
    /**
     * Last accepted pending count and its updateTime; events whose updateTime is not newer are
     * ignored unless they carry no timestamp (<= 0).
     */
    private var lastDrop = 0
    private var lastDropTime = 0L
    /**
     * Customer messages since the last Dart attach or cancelAll; it feeds the aggregated title.
     */
    private var unreadSinceBackground = 0
    private val soundGate = AlertSoundGate()

    // 讨论组消息去重（myId:messageId），最多保留 500 条
    private val teamEvents = LinkedHashSet<String>()

    // 声音被更高优先级占用时的延后补播任务
    private var comeRetry: Runnable? = null
    /**
     * Handler on the main looper, so deferred playCome/playDrop retries run on the main thread.
     */
    private var dropRetry: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())


    /** 小图标：优先自定义 ic_stat_notify，缺失回退 applicationInfo.icon。 */
    fun smallIcon(ctx: Context): Int {
        val r = ctx.resources
        // getIdentifier returns 0 when no drawable has that name, which triggers the app-icon
        // fallback.
        var id = r.getIdentifier("ic_stat_notify", "drawable", ctx.packageName)
        if (id == 0) id = ctx.applicationInfo.icon
        return id
    }

    /** 记录 Dart 侧上报的最新待处理计数，并取消待补播的待处理提醒。 */
    fun observeDartEvent(type: String, data: String) {
        // Only updates the stored count; it never notifies or plays sound. Example: with
        // lastDropTime 1000, time 900 is ignored, while time 0 is accepted and leaves lastDropTime
        // at 1000.
        if (type != "drop_order_update") return
        val j = try { JSONObject(data) } catch (e: Exception) { return }
        val count = j.optInt("count", -1)
        val time = j.optLong("updateTime", 0L)
        if (count >= 0 && (time <= 0L || time > lastDropTime)) {
            lastDrop = count
            if (time > 0L) lastDropTime = time
            dropRetry?.let { handler.removeCallbacks(it) }
            dropRetry = null
        }
    }

    /** 实时事件（message / come_order / drop_order_update）：原生弹通知 + 播原生铃声。 */
    fun onRealtimeEvent(ctx: Context, type: String, data: String) {
        // Bad JSON becomes an empty object: "message" then alerts (senderType defaults to 1),
        // "come_order" alerts with count 1, and "drop_order_update" is skipped because it has no
        // count.
        val j = try { JSONObject(data) } catch (e: Exception) { JSONObject() }
        when (type) {
            "message" -> {
                // 仅客户消息(senderType=1)才提醒
                if (j.optInt("senderType", 1) != 1) return
                // Incremented before the title is built, so the first message shows "综合消息 · 新消息"
                // and the second shows "你有 2 条新消息".
                unreadSinceBackground++
                val content = j.optString("content")
                val pv = preview(content, j.optInt("messageType", 1))
                val conversationId = j.optString("conversationId")
                // An empty conversationId leaves the launch intent without a payload extra.
                val payload = if (conversationId.isNotEmpty()) conversationId else null
                val title = if (unreadSinceBackground > 1) "你有 $unreadSinceBackground 条新消息" else "综合消息 · 新消息"
                notify(ctx, ID_MESSAGE, title, pv, payload)
                play(ctx, messageSound(ctx), 4)
                NotificationVibration.request(ctx, longArrayOf(0, 400, 200, 400), "native_message")
            }
            "come_order" -> {
                val count = j.optInt("count", 1)
                if (count > 0) {
                    notify(ctx, ID_COME, "融通来单提醒", "有 $count 个新订单，点击查看", "rt_orders")
                    playCome(ctx.applicationContext)
                }
            }
            "drop_order_update" -> if (j.has("count")) {
                val c = j.optInt("count", -1)
                val updateTime = j.optLong("updateTime", 0L)
                // Same freshness rule as observeDartEvent, so a count Dart already reported with
                // the same timestamp is not replayed here.
                if (c >= 0 && (updateTime <= 0L || updateTime > lastDropTime)) {
                    if (updateTime > 0L) lastDropTime = updateTime
                    // 只在计数上升（或同计数带新时间戳）时播声
                    val rising = c > lastDrop || (c > 0 && c == lastDrop && updateTime > 0L)
                    lastDrop = c
                    // A zero count clears any pending retry and removes the pending notification
                    // instead of posting one.
                    if (c == 0) {
                        dropRetry?.let { handler.removeCallbacks(it) }
                        dropRetry = null
                        try { NotificationManagerCompat.from(ctx).cancel(ID_DROP) } catch (_: Exception) {}
                    } else {
                        notify(ctx, ID_DROP, "融通待处理提醒", "上游提醒 $c 条待处理，点击查询分类", "drop")
                        // applicationContext is used because the delayed retry Runnable keeps the
                        // context alive.
                        if (rising) playDrop(ctx.applicationContext)
                    }
                }
            }
        }
    }

    /** 内部客服推送帧（cmd=2）：senderType 不为 1 时通知 + 播 kefu_msg。 */
    fun onKfFrame(ctx: Context, json: String) {
        val j = try { JSONObject(json) } catch (e: Exception) { return }
        if (j.optInt("cmd") != 2) return
        val d = j.optJSONObject("data") ?: return
        // A missing senderType defaults to 2, so the frame still alerts.
        if (d.optInt("senderType", 2) != 1) {
            val content = d.optString("content")
            notify(ctx, ID_KF, "内部客服 · 新消息", preview(content, d.optInt("messageType", 1)), "kf")
            play(ctx, "kefu_msg", 2)
            NotificationVibration.request(ctx, longArrayOf(0, 300), "native_kf")
        }
    }

    /** IM 推送帧（cmd 3 私聊/4 群聊/5 讨论组事件）。自己发的、免打扰(dnd)会话跳过；
     *  名称取自 notify.friends/groups(未命中降级"小微信")，播 im_msg。 */
    fun onImFrame(ctx: Context, f: JSONObject, notifyJson: String?) {
        val cmd = f.optInt("cmd")
        if (cmd != 3 && cmd != 4 && cmd != 5) return
        val d = f.optJSONObject("data") ?: return
        val notify = try { JSONObject(notifyJson ?: "{}") } catch (e: Exception) { JSONObject() }
        // myId is 0 when notifyJson is null, invalid or has no userId; team events then return,
        // and the own-message check below is skipped.
        val myId = notify.optLong("userId", 0L)
        if (cmd == 5) {
            val team = d.optString("eventType") == "TEAM_MESSAGE" && d.optBoolean("notify", false)
            if (!team || myId == 0L) return
            val teamId = d.optLong("teamId", 0L)
            val messageId = d.optLong("messageId", 0L)
            if (teamId <= 0L || messageId <= 0L) return
            // LinkedHashSet keeps insertion order, so first() is the oldest key; the 501st
            // insertion evicts it, capping the set at 500 keys.
            val key = "$myId:$messageId"
            synchronized(teamEvents) {
                if (!teamEvents.add(key)) return
                if (teamEvents.size > 500) teamEvents.remove(teamEvents.first())
            }
            val title = "小微信 · ${d.optString("teamName", "讨论组")}"
            notify(ctx, ID_IM, title, d.optString("preview", "讨论组新消息"), "im:TEAM-$teamId")
            // The sound flag defaults to true; vibration is requested even when sound is off.
            if (notify.optBoolean("sound", true)) play(ctx, "im_msg", 0)
            NotificationVibration.request(ctx, longArrayOf(0, 200), "native_im_team")
            return
        }
        val msgType = d.optInt("type", -1)
        val sendId = d.optLong("sendId", -1)
        if (sendId == myId && myId != 0L) return      // 自己发的
        val dnd = notify.optJSONArray("dnd")
        val title: String
        var pv: String
        val payload: String
        // Type 100 on a private frame bypasses the type range, status and dnd checks below.
        if (cmd == 3 && msgType == 100) {                       // 系统重要通知
            title = "融通重要通知"
            val sc = d.optString("content")
            pv = if (sc.isEmpty()) "您有一条新的系统通知" else sc
            payload = "im:SYSTEM-0"
        } else {
            if (msgType < 0 || msgType >= 10) return            // 仅普通消息类型(0..9)通知
            if (d.optInt("status", 0) == 3) return
            val content = d.optString("content")
            pv = imPreview(msgType, content)
            if (cmd == 3) {                                     // 私聊
                val peer = if (sendId == myId) d.optLong("recvId") else sendId
                if (isDnd(dnd, "P-$peer")) return
                val friends = notify.optJSONObject("friends")
                val name = friends?.optString(peer.toString())
                // optString returns "" for a missing key, so unknown friends fall back to the
                // default title.
                title = if (name.isNullOrEmpty()) "小微信" else name
                payload = "im:PRIVATE-$peer"
            } else {                                            // 群聊
                val gid = d.optLong("groupId")
                if (isDnd(dnd, "G-$gid")) return
                val groups = notify.optJSONObject("groups")
                val gname = groups?.optString(gid.toString())
                title = if (gname.isNullOrEmpty()) "小微信群聊" else gname
                val sender = d.optString("sendUserName")        // 群消息带发送人
                // The sender prefix is added after imPreview's 80-character cut, so group previews
                // can be longer than 80.
                pv = if (sender.isEmpty()) pv else "$sender: $pv"
                payload = "im:GROUP-$gid"
            }
        }
        // All IM kinds share ID_IM, so the newest IM alert replaces the previous one whatever its
        // conversation.
        notify(ctx, ID_IM, "小微信 · $title", pv, payload)
        if (notify.optBoolean("sound", true)) play(ctx, "im_msg", 0)
        NotificationVibration.request(ctx, longArrayOf(0, 200), "native_im")
    }

    private fun isDnd(arr: JSONArray?, key: String): Boolean {
        if (arr == null) return false
        // Exact string match against keys such as "P-<peer>" or "G-<groupId>"; linear scan over
        // the array.
        for (i in 0 until arr.length()) if (arr.optString(i) == key) return true
        return false
    }

    /** IM 提示通知，body 为空时用标题，无铃声震动。 */
    fun imNotice(ctx: Context, title: String, body: String) {
        // Reuses ID_IM, so it replaces any current IM alert; the payload is the bare "im:" prefix.
        notify(ctx, ID_IM, title, body.ifEmpty { title }, "im:")
    }

    // 内置表情 token 形如 [[builtin-emoji:<n>_<n>]]; 自定义 [[emoji:<id>]]。统一替换为"[表情包]"。
    private val emojiToken = Regex("\\[\\[(?:builtin-emoji:[0-9]+_[0-9]+|emoji:\\d+)]]")

    private fun emojiText(s: String): String = emojiToken.replace(s, "[表情包]")

    /** IM 消息预览：按类型给固定占位；文本替换表情 token 并截取 80 字。 */
    private fun imPreview(type: Int, content: String): String {
        return when (type) {
            // IM type codes differ from the codes used by preview (there 2 means image and 5 means
            // video).
            1 -> "[图片]"; 4 -> "[视频]"; 2 -> "[文件]"; 3 -> "[语音]"; 6 -> "[链接]"
            5 -> { // 引用消息: 取内嵌 text, 替换表情; 空则"[引用消息]"
                // Content must be a JSON object with a "text" field; this branch does not apply
                // the 80-character cut.
                try { emojiText(JSONObject(content).optString("text")).ifEmpty { "[引用消息]" } } catch (e: Exception) { "[引用消息]" }
            }
            else -> { // 其它类型: 替换表情, 空则"[消息]"
                emojiText(content).ifEmpty { "[消息]" }.take(80)
            }
        }
    }

    /** 登出/下线通知，无铃声震动。 */
    fun loggedOut(ctx: Context, reason: String) {
        // No payload, so tapping only opens the app; cancelAll leaves this notification in place.
        notify(ctx, ID_LOGOUT, "融通工作台已下线", reason, null)
    }

    /**
     * Clears pending retries and the unread count but keeps lastDrop and lastDropTime, so later
     * drop events still compare against the last known count.
     */
    fun onDartAttached() {
        if (comeRetry != null || dropRetry != null)
            NotificationVibration.record("native_pending", "cancelled_dart_attached")
        comeRetry?.let { handler.removeCallbacks(it) }; comeRetry = null
        dropRetry?.let { handler.removeCallbacks(it) }; dropRetry = null
        unreadSinceBackground = 0
    }

    /** 取消提醒通知（下线通知除外），并重置计数与补播任务。 */
    fun cancelAll(ctx: Context) {
        try {
            val nm = NotificationManagerCompat.from(ctx)
            for (id in listOf(ID_MESSAGE, ID_DROP, ID_KF, ID_COME, ID_IM)) nm.cancel(id)
        } catch (e: Exception) {}
        // Resetting to 0 makes the next positive count count as rising, and lastDropTime 0 accepts
        // any timestamp.
        lastDrop = 0
        lastDropTime = 0L
        comeRetry?.let { handler.removeCallbacks(it) }; comeRetry = null
        dropRetry?.let { handler.removeCallbacks(it) }; dropRetry = null
        unreadSinceBackground = 0
    }

    // ---------------- 消息预览 ----------------
    private fun preview(content: String, type: Int): String {
        // Message type 2 (image) and type 5 (video) skip HTML cleanup entirely.
        val alt = when (type) { 2 -> "[图片]"; 5 -> "[视频]"; else -> null }
        if (alt != null) return alt
        // <img> → [图片]，<br> → 空格，再剥其余标签、还原实体，去掉「【开启接单】」
        val s = content
            .replace(Regex("<img[^>]*>"), "[图片]")
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            .replace("【开启接单】", "")
            .trim()
        // Order in the chain above matters. <img> is replaced before the generic tag strip removes
        // it, and &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<". Trimming
        // happens before the 80-character cut.
        return s.ifEmpty { "[消息]" }.take(80)
    }

    // ---------------- 通知 ----------------
    private fun ensureChannel(ctx: Context) {
        // Notification channels exist only from Android O; earlier versions use the builder
        // priority alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 新建 v2 渠道时删除旧的 v1 渠道
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.deleteNotificationChannel("kf_native_alert_v1")
            val ch = NotificationChannel(CHANNEL, "消息提醒（后台）", NotificationManager.IMPORTANCE_HIGH)
            ch.setSound(null, null) // 声音专播 mp3
            ch.enableVibration(false)
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(ch)
        }
    }

    /** 高优先级消息通知；点击打开应用并带上 payload。 */
    private fun notify(ctx: Context, id: Int, title: String, body: String, payload: String?) {
        // Any exception, including a missing notification permission, is swallowed and the alert
        // is not posted.
        try {
            ensureChannel(ctx)
            val launch = KeepAliveService.launchIntent(ctx).apply {
                // NEW_TASK is required when starting an activity from a non-activity context;
                // SINGLE_TOP reuses the activity if it is already on top.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (payload != null) putExtra(EXTRA_PAYLOAD, payload)
            }
            // FLAG_UPDATE_CURRENT with the per-kind request code replaces the extras of that
            // kind's intent; recent Android versions require an explicit mutability flag.
            val pi = PendingIntent.getActivity(ctx, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(smallIcon(ctx))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // 锁屏可见
                .setOnlyAlertOnce(false)                          // 每条都提醒
                .setContentIntent(pi)
                .build()
            // 通知本身静音；声音由 MediaPlayer 单独播
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (e: Exception) {}
    }

    // ---------------- 原生播声 ----------------
    /** 客户消息铃声：取用户设置，仅接受 message_new 系列，否则回退 message_new。 */
    private fun messageSound(ctx: Context): String {
        // Flutter's shared_preferences plugin stores values in this file with a "flutter." key
        // prefix.
        val p = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val id = p.getString("flutter.kf_message_sound", null) ?: return "message_new"
        // Accepts "message_new" or "message_new" plus one digit, e.g. "message_new3"; any other
        // value falls back to the default.
        return if (Regex("^message_new\\d?$").matches(id)) id else "message_new"
    }

    private fun play(ctx: Context, res: String, priority: Int): Boolean {
        // When the gate refuses, the current sound keeps playing and false tells callers to skip
        // vibration.
        if (!soundGate.acquire(res, priority, System.currentTimeMillis())) {
            NotificationVibration.record("native_$res", "coalesced_or_lower_priority")
            return false
        }
        var created: MediaPlayer? = null
        try { player?.release() } catch (e: Exception) {}
        player = null
        try {
            val mp = MediaPlayer()
            created = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // Flutter bundles app assets under flutter_assets in the APK; use closes the
            // descriptor once setDataSource has it.
            ctx.assets.openFd("flutter_assets/assets/sounds/$res.mp3").use { afd ->
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            // Clears player only if it still points to this instance, since a newer sound may
            // already have replaced it.
            mp.setOnCompletionListener { it.release(); if (player === it) player = null }
            mp.prepare()
            mp.start()
            player = mp
            return true
        } catch (e: Exception) {
            // release the failed MediaPlayer so it doesn't leak
            try { created?.release() } catch (_: Exception) {}
            return true
        }
    }

    /** 来单提示音：order_knock + vibrate(0,400,200,400)；被更高优先级声音占用时延后重试。 */
    private fun playCome(ctx: Context) {
        // Cancels any earlier retry so at most one order retry is pending; each retry calls
        // playCome again and re-checks the delay, so it can be deferred more than once.
        comeRetry?.let { handler.removeCallbacks(it) }
        comeRetry = null
        // Order sounds use priority 1; elsewhere drop uses 3, message 4, support 2 and IM 0.
        val delay = soundGate.delayFor(1, System.currentTimeMillis())
        if (delay > 0L) {
            NotificationVibration.record("native_come", "deferred_for_priority")
            val retry = Runnable { playCome(ctx) }
            handler.postDelayed(retry, delay)
            comeRetry = retry
            return
        }
        if (play(ctx, "order_knock", 1))
            // Vibration is requested only when play reports that the sound went through.
            NotificationVibration.request(ctx, longArrayOf(0, 400, 200, 400), "native_come")
    }

    /** 待处理提示音：diaodan + 长震；计数为 0 时不播，被占用时延后重试。 */
    private fun playDrop(ctx: Context) {
        dropRetry?.let { handler.removeCallbacks(it) }
        dropRetry = null
        // Checked again when a retry runs, so a retry stays silent if the count fell to 0 in the
        // meantime.
        if (lastDrop <= 0) return
        val delay = soundGate.delayFor(3, System.currentTimeMillis())
        if (delay > 0L) {
            NotificationVibration.record("native_drop", "deferred_for_priority")
            val retry = Runnable { playDrop(ctx) }
            handler.postDelayed(retry, delay)
            dropRetry = retry
            return
        }
        // The long three-pulse pattern is requested only if diaodan actually played.
        if (play(ctx, "diaodan", 3))
            NotificationVibration.request(ctx, longArrayOf(0, 800, 300, 800, 300, 800), "native_drop")
    }
}
