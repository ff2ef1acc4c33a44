// 替身：代 Flutter 引擎的 PluginRegistry 监听接口。
package io.flutter.plugin.common

import android.content.Intent

/**
 * Flutter's PluginRegistry declares more listener kinds than these two.
 */
interface PluginRegistry {
    interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
