/*
 * Stand-in for the Flutter embedding's BinaryMessenger: it carries method calls as objects, not
 * encoded bytes, and hands each to the handler set for that channel name, as the Dart side's
 * calls arrive.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Delivers [call] on [channel]; with no handler set there, the call is not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }
}
