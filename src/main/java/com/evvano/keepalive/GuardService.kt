/*
 * Bound-only service whose onBind returns one plain Binder per instance; it runs no work of its
 * own.
 */
package com.evvano.keepalive

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** 守护进程服务（清单中独立进程）：KeepAliveService 绑定它，binder 维持绑定。 */
class GuardService : Service() {
    private val binder = Binder()

    override fun onBind(intent: Intent?): IBinder = binder
}
