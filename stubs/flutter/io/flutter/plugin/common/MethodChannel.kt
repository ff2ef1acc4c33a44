// 替身：代 Flutter 引擎的 MethodChannel。
package io.flutter.plugin.common

/**
 * This stub has no invokeMethod, unlike Flutter's MethodChannel, so a plugin cannot call into
 * Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
