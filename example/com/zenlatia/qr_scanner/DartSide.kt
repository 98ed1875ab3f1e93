/*
 * The start: does the Dart side's part and no more. Under Robolectric it creates MainActivity,
 * sends each call given in -Dcalls (channel, method, optional JSON arguments) through the engine's
 * messenger and prints the reply; a call that waits on the system instead prints what the system
 * was asked, then lets the app's own 60-second timeout run. -Dgrant=true grants the Wi-Fi
 * permissions before the start. See README.md.
 */
package com.zenlatia.qr_scanner

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The replies that one call got, as text: the value, "error CODE: MESSAGE" or "not implemented". */
class Reply : MethodChannel.Result {
    val replies = mutableListOf<String>()
    override fun success(result: Any?) { replies += "$result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        replies += "error $errorCode: $errorMessage"
    }
    override fun notImplemented() { replies += "not implemented" }
}

/** Sends one call on the channel "com.zenlatia.qr_scanner/[channel]" and runs the posted replies. */
fun MainActivity.call(channel: String, method: String, args: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger
        .send("com.zenlatia.qr_scanner/$channel", MethodCall(method, args), reply)
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}

@RunWith(RobolectricTestRunner::class)
class DartSideExample {
    @Test
    fun run() {
        if (System.getProperty("grant") == "true") {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        val calls = JSONTokener(System.getProperty("calls").orEmpty().trim())
        val tokens = generateSequence { if (calls.more()) calls.nextValue() else null }.toList()
        var i = 0
        while (i < tokens.size) {
            val channel = tokens[i].toString()
            val method = tokens[i + 1].toString()
            val json = tokens.getOrNull(i + 2) as? JSONObject
            i += if (json == null) 2 else 3
            val args = json?.let { o -> o.keys().asSequence().associateWith { o.get(it) } }
            val asked = shadowOf(activity).lastRequestedPermission
            val reply = activity.call(channel, method, args)
            if (reply.replies.isEmpty()) {
                val perms = shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }
                val started = shadowOf(activity).nextStartedActivity
                if (perms != null) {
                    println("$channel $method asked for permissions ${perms.requestedPermissions.toList()}")
                } else if (started != null) {
                    println("$channel $method started $started")
                }
                if (shadowOf(cm).networkCallbacks.isNotEmpty()) println("$channel $method requested a network")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            }
            println("$channel $method -> ${reply.replies.ifEmpty { listOf("no reply") }.joinToString()}")
        }
    }
}
