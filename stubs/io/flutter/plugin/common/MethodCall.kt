/* Stand-in for the Flutter embedding's MethodCall: a method name and its map of arguments. */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key], or null when there are no arguments or no such key. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
