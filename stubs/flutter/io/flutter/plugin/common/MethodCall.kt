// 替身：代 Flutter 引擎的 MethodCall。
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** 参数为 Map 时按键取值，否则 null。 */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
