/*
 * Media helpers that take an Android Context: copying into public Downloads, recording microphone
 * audio to an .m4a in the cache, picking files, reading video metadata, and opening a file in
 * another app. Recording keeps a single MediaRecorder in object state, so recordStart, recordLevel
 * and recordStop all act on one session, and recordStop must end it before another can start.
 * Picking takes two steps: pickFiles launches the chooser and stores the pending Result, then
 * onActivityResult copies the chosen files to the cache on a worker thread and answers on the main
 * thread. Failures come back as null, false or an empty list instead of exceptions.
 */
package com.evvano.keepalive

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File

/** 媒体：存下载夹、录音、选文件、视频信息、用外部应用打开。 */
object ImMedia : PluginRegistry.ActivityResultListener {
    /**
     * Request code that lets onActivityResult pick out this chooser's result from other activity
     * results.
     */
    private const val REQ_PICK = 7601

    /**
     * A non-null recorder means a recording is running. recordFile and recordStartedAt belong to
     * that recording.
     */
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStartedAt = 0L

    /**
     * Pending chooser call. It is set only after the chooser launches and is cleared when its
     * result arrives.
     */
    private var pickResult: MethodChannel.Result? = null
    private var pickMax = 9
    private var pickCtx: Context? = null

    /** 复制到公共下载夹，返回新位置（content URI 或路径）；源不存在或复制失败为 null。 */
    fun saveToDownloads(ctx: Context, path: String, name: String): String? {
        val src = File(path)
        if (!src.isFile) return null
        return try {
            if (Build.VERSION.SDK_INT >= 29) {
                val cr = ctx.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime(name))
                    // IS_PENDING 1 keeps the new item hidden from other apps until the copy
                    // finishes; the update after the copy sets it to 0.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
                cr.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
                cr.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                uri.toString()
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                // An existing file with the same name is overwritten.
                src.copyTo(File(dir, name), overwrite = true).absolutePath
            }
        } catch (_: Exception) { null }
    }

    /** 开始录音（AAC，缓存目录 .m4a）；无录音权限、已在录或录音器失败为 false。 */
    fun recordStart(ctx: Context): Boolean {
        // Only one recording at a time.
        if (recorder != null) return false
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return false
        val f = File(ctx.cacheDir, "rec_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            // State is set only after start() succeeds, so a failed setup leaves nothing
            // recording.
            recorder = r; recordFile = f; recordStartedAt = SystemClock.elapsedRealtime()
            true
        } catch (_: Exception) {
            // On failure, the half-configured recorder is released and the empty output file is
            // deleted.
            try { r.release() } catch (_: Exception) {}
            f.delete()
            false
        }
    }

    /** 停止录音：cancel 删文件返回 null，否则 {path, durationMs, size}；未在录为 null。 */
    fun recordStop(cancel: Boolean): Map<String, Any?>? {
        val r = recorder ?: return null
        val f = recordFile
        // Duration runs from start to this call, measured on the elapsed-realtime clock.
        val ms = SystemClock.elapsedRealtime() - recordStartedAt
        // State is cleared before stop(), so even a stop that throws leaves room for a new
        // recording.
        recorder = null; recordFile = null
        // 录得太短时 stop 会抛，文件不可用
        val ok = try { r.stop(); true } catch (_: Exception) { false }
        try { r.release() } catch (_: Exception) {}
        if (cancel || !ok || f == null) { f?.delete(); return null }
        return mapOf("path" to f.absolutePath, "durationMs" to ms, "size" to f.length())
    }

    /** 输入电平 0.0..1.0；未在录为 0.0。 */
    fun recordLevel(): Double {
        val r = recorder ?: return 0.0
        // 32767 is the largest 16-bit amplitude. For example, maxAmplitude 16384 gives about 0.5.
        return try { (r.maxAmplitude / 32767.0).coerceIn(0.0, 1.0) } catch (_: Exception) { 0.0 }
    }

    /** 打开系统文件选择（任意类型、可多选），结果由 [onActivityResult] 回给 [result]。 */
    fun pickFiles(activity: Activity?, max: Int, result: MethodChannel.Result) {
        // No Activity means no chooser. The call is answered right away with an error.
        if (activity == null) { result.error("no_activity", "没有可用的界面", null); return }
        val i = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        try {
            activity.startActivityForResult(i, REQ_PICK)
            pickResult = result; pickMax = max; pickCtx = activity.applicationContext
        } catch (e: Exception) {
            result.error("pick_failed", e.message, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ_PICK) return false
        // A result with this request code but no pending call is still consumed.
        val result = pickResult ?: return true
        val ctx = pickCtx
        pickResult = null; pickCtx = null
        val uris = ArrayList<Uri>()
        if (resultCode == Activity.RESULT_OK && data != null) {
            val clip = data.clipData
            // Multi-select returns clipData. A single pick may arrive only as data.
            if (clip != null) for (k in 0 until clip.itemCount) uris.add(clip.getItemAt(k).uri)
            else data.data?.let { uris.add(it) }
        }
        // A cancelled or empty pick is answered with an empty list, not an error.
        if (uris.isEmpty() || ctx == null) { result.success(emptyList<Any>()); return true }
        val max = pickMax
        // 复制放后台线程，结果回主线程
        Thread {
            // At most max files are copied, and failed copies are dropped. For example, 12 picked
            // with max 9 gives at most 9 entries.
            val list = uris.take(max).mapNotNull { copyToCache(ctx, it) }
            // KfHub.main is used to post the answer so that the Result is called from the main
            // thread.
            KfHub.main.post { result.success(list) }
        }.start()
        return true
    }

    private fun copyToCache(ctx: Context, uri: Uri): Map<String, Any?>? = try {
        // Uses the provider's display name first, then the last path segment, then "file".
        val name = displayName(ctx, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        // Each copy gets its own nanoTime-named directory, so two picked files with the same name
        // don't overwrite each other.
        val dir = File(ctx.cacheDir, "picked_${System.nanoTime()}").apply { mkdirs() }
        val f = File(dir, name)
        ctx.contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
        mapOf("path" to f.absolutePath, "name" to name, "size" to f.length())
    } catch (_: Exception) { null }

    private fun displayName(ctx: Context, uri: Uri): String? = try {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (_: Exception) { null }

    /** 视频宽高、时长、旋转角；读不了为 null。 */
    @Suppress("UNUSED_PARAMETER")
    fun videoInfo(ctx: Context, path: String): Map<String, Any?>? {
        if (!File(path).isFile) return null
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(path)
            fun num(key: Int) = r.extractMetadata(key)?.toLongOrNull()
            // With no video width, such as in an audio-only file, the result is null.
            val w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: return null
            mapOf(
                "width" to w.toInt(),
                "height" to (num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: 0L).toInt(),
                "durationMs" to (num(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: 0L),
                "rotation" to (num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0L).toInt(),
            )
        } catch (_: Exception) {
            null
        } finally {
            // The retriever is released on every path, including the early null return.
            try { r.release() } catch (_: Exception) {}
        }
    }

    /** 用其它应用打开文件（FileProvider URI）；文件不存在或无应用可开为 false。 */
    fun openFile(ctx: Context, path: String, name: String?): Boolean {
        val f = File(path)
        if (!f.isFile) return false
        return try {
            // getUriForFile throws if no FileProvider is registered under this authority; the
            // catch turns that into false.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            val i = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime(name?.takeIf { it.isNotEmpty() } ?: f.name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (i.resolveActivity(ctx.packageManager) == null) return false
            ctx.startActivity(i)
            true
        } catch (_: Exception) { false }
    }

    /**
     * Looks up the lowercased extension. For example, "Report.PDF" gives "pdf", then
     * application/pdf; a name with no dot or an unknown extension gives application/octet-stream.
     */
    private fun mime(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
}
