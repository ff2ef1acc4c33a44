// 替身：代 Flutter 引擎的消息通道（无编解码）。按通道名把调用送到登记在该名下的处理器。
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/**
 * This is a class here; Flutter's BinaryMessenger is an interface that carries encoded byte
 * buffers.
 */
class BinaryMessenger {
    private val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodHandler(channel: String, h: MethodChannel.MethodCallHandler?) {
        if (h == null) methodHandlers.remove(channel) else methodHandlers[channel] = h
    }

    internal fun setStreamHandler(channel: String, h: EventChannel.StreamHandler?) {
        if (h == null) streamHandlers.remove(channel) else streamHandlers[channel] = h
    }

    /** 引擎侧：Dart 在 [channel] 上调用 [method]；无处理器时同引擎一样答 notImplemented。 */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val h = methodHandlers[channel] ?: return result.notImplemented()
        h.onMethodCall(MethodCall(method, arguments), result)
    }

    /** 引擎侧：Dart 开始监听 [channel]，此后 [sink] 收到插件发出的事件。 */
    fun listen(channel: String, sink: EventChannel.EventSink, arguments: Any? = null) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    /** 引擎侧：Dart 取消监听。 */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
