// 替身：代 Flutter 引擎的 ActivityPluginBinding。引擎把 Activity 的新 Intent 与结果交给登记的监听者。
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

/**
 * Unlike Flutter's binding, this stub has no lifecycle access and no permission-result listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val intentListeners = LinkedHashSet<PluginRegistry.NewIntentListener>()
    private val resultListeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()

    fun addOnNewIntentListener(l: PluginRegistry.NewIntentListener) { intentListeners.add(l) }
    fun removeOnNewIntentListener(l: PluginRegistry.NewIntentListener) { intentListeners.remove(l) }
    fun addActivityResultListener(l: PluginRegistry.ActivityResultListener) { resultListeners.add(l) }
    fun removeActivityResultListener(l: PluginRegistry.ActivityResultListener) { resultListeners.remove(l) }

    /** 引擎侧：Activity 收到新 Intent，逐个交给监听者，直到有一个处理。 */
    fun newIntent(intent: Intent): Boolean = intentListeners.toList().any { it.onNewIntent(intent) }

    /** 引擎侧：Activity 的 onActivityResult，逐个交给监听者，直到有一个处理。 */
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }
}
