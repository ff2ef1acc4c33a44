/*
 * Plays one second of in-memory silence on an AudioTrack in an endless loop. start does nothing
 * while a track exists, and stop releases the track and clears it so start can run again.
 */
package com.evvano.keepalive

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

/** 静默音频：循环播放内存生成的一秒静音，让媒体播放型前台服务有内容可播。 */
class SilentPlayer {
    private var track: AudioTrack? = null

    /** 已在播则不重复开。 */
    @Suppress("UNUSED_PARAMETER")
    fun start(ctx: Context) {
        if (track != null) return
        // 8000 samples × 2 bytes = 16000 bytes.
        val bytes = RATE * 2  // 16 位单声道一秒
        try {
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(bytes)
                .build()
            // A zero-filled buffer is silence in 16-bit PCM.
            t.write(ByteArray(bytes), 0, bytes)
            // Loop points count frames, so 0..RATE covers the whole one-second buffer, and -1
            // repeats it without end.
            t.setLoopPoints(0, RATE, -1)  // 无限循环
            t.play()
            // The track is stored only after play(), so a failed start leaves start() free to try
            // again.
            track = t
        } catch (e: Exception) {
            Log.w("SilentPlayer", "静默音频启动失败：${e.message}")
        }
    }

    fun stop() {
        // The field is cleared first, so a stop or release that throws still leaves no track
        // behind.
        val t = track ?: return
        track = null
        try { t.stop() } catch (_: Exception) {}
        try { t.release() } catch (_: Exception) {}
    }

    private companion object {
        const val RATE = 8000
    }
}
