/*
 * Puts a 1x1 window in the top-left corner while the screen is off and finishes it when the screen
 * comes on. The companion's current holds the live instance: show does nothing while it is set,
 * onCreate sets it, and onDestroy and hide clear it.
 */
package com.evvano.keepalive

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager

/** 灭屏时铺 1x1 Activity 提权, 亮屏 finish。 */
class OnePixelActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        window.setGravity(Gravity.START or Gravity.TOP)
        val lp: WindowManager.LayoutParams = window.attributes
        lp.x = 0
        lp.y = 0
        lp.width = 1
        lp.height = 1
        window.attributes = lp
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        // Covers the screen turning on between show and onCreate, when hide found current still
        // null.
        if (ScreenMonitor.screenOn) finish() // 已亮屏,无需停留
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        private var current: OnePixelActivity? = null

        fun show(ctx: Context) {
            if (current != null) return
            // From Q onward the start is tried only when overlay permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !Settings.canDrawOverlays(ctx)) return
            try {
                ctx.startActivity(
                    Intent(ctx, OnePixelActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
                )
            } catch (_: Exception) {}
        }

        fun hide() {
            // Clearing here lets show start a new instance before onDestroy runs.
            try { current?.finish() } catch (_: Exception) {}
            current = null
        }
    }
}
