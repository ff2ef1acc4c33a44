/*
 * Tracks whether the screen is on, first from PowerManager and then from screen-on, screen-off and
 * user-present broadcasts. Each change goes to KfHub.rt.setScreen and is emitted as a screen
 * event. Screen off starts OnePixelActivity only when logged in and onePixel is configured. Screen
 * on hides it and calls KfHub.kickAll.
 */
package com.evvano.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager

/** 运行态屏幕感知: 同步亮灭屏状态, 灭屏按配置铺 1px, 亮屏收起并 kickAll。 */
object ScreenMonitor {
    /**
     * Stays true if the isInteractive query fails; OnePixelActivity reads it in onCreate.
     */
    @Volatile
    var screenOn: Boolean = true
        private set
    private var registered = false

    fun register(ctx: Context) {
        if (registered) return
        // Set before registering, so a repeated call never adds a second receiver.
        registered = true

        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            screenOn = pm.isInteractive
        } catch (_: Exception) {
        }
        KfHub.rt.setScreen(screenOn)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, i: Intent) {
                when (i.action) {
                    // Unlocking after screen-on sends USER_PRESENT, so this branch can run twice,
                    // calling kickAll twice.
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                        screenOn = true
                        KfHub.rt.setScreen(true)
                        KfHub.kickAll()
                        // Runs after screenOn is set to true, so an activity created later
                        // finishes itself in onCreate.
                        OnePixelActivity.hide()
                        KfHub.emit(mapOf("e" to "screen", "on" to true))
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        screenOn = false
                        KfHub.rt.setScreen(false)
                        if (KfHub.loggedIn && KfHub.config.onePixel) {
                            OnePixelActivity.show(context)
                        }
                        KfHub.emit(mapOf("e" to "screen", "on" to false))
                    }
                }
            }
        }
        // From TIRAMISU onward an export flag is required; here the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(r, filter)
        }
    }
}
