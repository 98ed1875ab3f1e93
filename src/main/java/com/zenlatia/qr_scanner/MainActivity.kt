/*
 * Hosts the Flutter UI and answers two method channels: one turns screen capture blocking on or
 * off for the window, the other joins, forgets and opens Wi-Fi networks and opens URLs. A connect
 * call is checked in handleConnect, may pause for a runtime permission request, and then goes to
 * startConnectFlow. That method either launches the system add-networks screen through
 * addWifiLauncher or calls connectWithSpecifier directly. The Flutter result and the Wi-Fi config
 * are parked in fields while a dialog or activity is open. The specifier path shares
 * activeCallback and connectTimeout with cancelPendingConnect, which runs before each new request
 * and in onDestroy.
 */
package com.zenlatia.qr_scanner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter host activity for QR Scanner.
 *
 * **Wi-Fi QR (`connect`) flow:**
 * 1. Build a [WifiNetworkSuggestion] for the scanned network.
 * 2. On Android 11+, launch [Settings.ACTION_WIFI_ADD_NETWORKS] with that suggestion.
 * 3. If the user cancels, or the add-network UI is not available, fall back to a
 *    [WifiNetworkSpecifier] `requestNetwork`.
 */
class MainActivity : FlutterFragmentActivity() {
    /**
     * Name of the Wi-Fi channel; a Flutter MethodChannel only receives calls made on the Dart side
     * under the identical name.
     */
    private val channelName = "com.zenlatia.qr_scanner/wifi"
    /**
     * Main-thread handler. Replies to Flutter are posted here because ConnectivityManager
     * callbacks may run off the main thread. The specifier timeout is also scheduled on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The one live specifier callback. cancelPendingConnect unregisters it so that a new request
     * never runs alongside an old one.
     */
    private var activeCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Timeout runnable posted on mainHandler. Both replyOnce and cancelPendingConnect remove it.
     */
    private var connectTimeout: Runnable? = null
    /** Answers the pending specifier call as cancelled when a newer connect replaces it. */
    private var supersedeConnect: (() -> Unit)? = null

    /**
     * Result parked while the permission dialog or the add-networks activity is open.
     * onRequestPermissionsResult or the launcher callback reads it and sets it back to null.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Config of the latest connect call. Both the permission callback and the add-networks cancel
     * path read it to resume or fall back.
     */
    private var pendingConnect: WifiConfig? = null

    /**
     * The launcher is registered while the activity is constructed, because
     * registerForActivityResult must be called before the activity starts. Its callback turns the
     * settings screen's outcome into one reply on the parked result.
     */
    private val addWifiLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            val result = pendingResult ?: run {
                Log.w(TAG, "addWifi result with no pending Flutter result")
                return@registerForActivityResult
            }
            // Cleared before replying so that nothing else can answer the same result again.
            pendingResult = null
            val code = activityResult.resultCode
            val data: Intent? = activityResult.data
            Log.i(TAG, "WIFI_ADD_NETWORKS resultCode=$code data=$data")
            when (code) {
                RESULT_OK -> replySuccess(result, "success")
                RESULT_CANCELED -> {
                    // The per-network result list only exists on Android 11 (API 30) and later.
                    val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && data != null) {
                        data.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)
                    } else {
                        null
                    }
                    Log.i(TAG, "result list=$list")
                    // A null list makes the comparison null == true, which is false. Example: the
                    // list [ADD_WIFI_RESULT_ALREADY_EXISTS] gives true, so Flutter gets "success"
                    // even though the code was RESULT_CANCELED.
                    val ok = list?.any { r ->
                        r == Settings.ADD_WIFI_RESULT_SUCCESS ||
                            r == Settings.ADD_WIFI_RESULT_ALREADY_EXISTS
                    } == true
                    if (ok) {
                        replySuccess(result, "success")
                    } else {
                        // The suggestion is removed before the fallback, so the network is not
                        // left behind as a suggestion.
                        pendingConnect?.let { removeSuggestionQuietly(it) }
                        val cfg = pendingConnect
                        if (cfg != null) {
                            Log.i(TAG, "ADD_NETWORKS cancelled → trying specifier")
                            // The result is handed on, and connectWithSpecifier answers it later
                            // from its callback or timeout.
                            connectWithSpecifier(cfg, result)
                        } else {
                            replyError(result, "cancelled", "Connection cancelled")
                        }
                    }
                }
                else -> {
                    // For any other result code the same list check applies; otherwise the numeric
                    // code is reported in the error.
                    val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && data != null) {
                        data.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)
                    } else {
                        null
                    }
                    val ok = list?.any { r ->
                        r == Settings.ADD_WIFI_RESULT_SUCCESS ||
                            r == Settings.ADD_WIFI_RESULT_ALREADY_EXISTS
                    } == true
                    if (ok) replySuccess(result, "success")
                    else replyError(result, "failed", "Add-network UI returned code $code")
                }
            }
        }

    /**
     * Both handlers are attached here, once the engine exists, and Flutter delivers their calls on
     * the main thread.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Secure-window channel, separate from the Wi-Fi channel.
        MethodChannel(messenger, "com.zenlatia.qr_scanner/secure").setMethodCallHandler { call, result ->
            handleSetSecure(call, result)
        }

        MethodChannel(messenger, channelName).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
    }

    /**
     * Stops the specifier request, pending or joined, and its timeout so neither outlives the
     * activity. Exceptions are swallowed so super.onDestroy always runs.
     */
    override fun onDestroy() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) cancelPendingConnect(cm)
        } catch (e: Exception) {
        }
        // The parked result is dropped without a reply.
        pendingResult = null
        super.onDestroy()
    }

    private fun handleSetSecure(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "setSecure") {
            // The argument is compared with true, so a missing or non-Boolean "on" clears
            // FLAG_SECURE. That flag blocks screenshots and screen recording of this window.
            if (call.argument<Any>("on") == true) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names not listed here get notImplemented.
        when (call.method) {
            "checkWifiPermissions" -> result.success(hasWifiPermissions())
            "forgetNetwork" -> handleForgetNetwork(call, result)
            "forgetAllSuggestions" -> handleForgetAllSuggestions(result)
            "openWifiSettings" -> {
                try {
                    // startActivity throws when no settings screen resolves; Flutter then gets
                    // false rather than an error.
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "openWifiSettings failed", e)
                    result.success(false)
                }
            }
            "connect" -> handleConnect(call, result)
            "openUri" -> handleOpenUri(call, result)
            else -> result.notImplemented()
        }
    }

    /** Opens a URL, preferring the given package when it can handle it. */
    private fun handleOpenUri(call: MethodCall, result: MethodChannel.Result) {
        // The url is trimmed, and a missing one becomes empty and is rejected.
        val urlRaw = call.argument<String>("url")?.trim().orEmpty()
        if (urlRaw.isEmpty()) {
            result.error("failed", "Missing url", null)
            return
        }
        val packageName = call.argument<String>("package")
        try {
            val uri = Uri.parse(urlRaw)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A package is only pinned when a non-blank one is given.
                if (!packageName.isNullOrBlank()) setPackage(packageName)
            }
            // When the preferred package cannot open the URI, the pin is dropped so any handler
            // may. Example: package "x" is not installed, so resolve is null, setPackage(null)
            // runs, and a browser can take it.
            if (intent.resolveActivity(packageManager) == null &&
                !packageName.isNullOrBlank()
            ) {
                intent.setPackage(null)
            }
            // Checked again after the fallback, since without a package nothing may resolve
            // either.
            if (intent.resolveActivity(packageManager) == null) {
                result.error("failed", "No app can open $urlRaw", null)
                return
            }
            startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.error("failed", e.message ?: "Could not open uri", null)
        }
    }

    // ── connect ───────────────────────────────────────────────────────────

    private fun handleConnect(call: MethodCall, result: MethodChannel.Result) {
        // Q is Android 10 (API 29), the first level with WifiNetworkSuggestion and
        // WifiNetworkSpecifier.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.error("unsupported", "Wi-Fi QR connect requires Android 10 or newer", null)
            return
        }

        // The SSID is trimmed. The password below is not, so spaces inside it are kept.
        val ssid = call.argument<String>("ssid")?.trim().orEmpty()
        if (ssid.isEmpty()) {
            result.error("failed", "Missing SSID", null)
            return
        }

        val password = call.argument<String>("password").orEmpty()
        // Lowercased, so "WPA" becomes "wpa". Only "wep" and "open" are ever tested.
        val security = call.argument<String>("security")?.lowercase().orEmpty()
        val hidden = call.argument<Boolean>("isHidden") ?: false

        // WEP is rejected before any field changes.
        if (security == "wep") {
            result.error(
                "unsupported",
                "WEP networks cannot be joined from the app; password is available to copy — open Wi-Fi settings",
                null,
            )
            return
        }

        val config = WifiConfig(ssid = ssid, password = password, security = security, hidden = hidden)
        // Stored before the permission check so that onRequestPermissionsResult can resume with
        // it.
        pendingConnect = config
        Log.i(
            TAG,
            "connect ssid='$ssid' security=$security hidden=$hidden passLen=${password.length} " +
                "sdk=${Build.VERSION.SDK_INT}",
        )

        if (!hasWifiPermissions()) {
            Log.i(TAG, "requesting Wi-Fi runtime permissions: ${neededPermissions().toList()}")
            this.pendingResult = result
            ActivityCompat.requestPermissions(this, neededPermissions(), REQ_PERMS)
            return
        }

        startConnectFlow(config, result)
    }

    private fun buildSuggestion(config: WifiConfig): WifiNetworkSuggestion? =
        try {
            val builder = WifiNetworkSuggestion.Builder().setSsid(config.ssid)
            if (config.hidden) builder.setIsHiddenSsid(true)
            // The passphrase is set only when security is not "open" and a password exists. So an
            // unknown security type with an empty password builds an open-network suggestion.
            // The builder does not check the WPA length (8–63), so that is checked here.
            if (config.security != "open" && config.password.isNotEmpty()) {
                require(config.password.length in 8..63) { "WPA passphrase must be 8–63 characters" }
                builder.setWpa2Passphrase(config.password)
            }
            builder.build()
        } catch (e: Exception) {
            Log.e(TAG, "buildSuggestion failed", e)
            null
        }

    private fun startConnectFlow(config: WifiConfig, result: MethodChannel.Result) {
        val suggestion = buildSuggestion(config)
        if (suggestion == null) {
            replyError(result, "failed", "Invalid Wi-Fi config (check password length 8–63 for WPA)")
            return
        }

        // On Android 11+ the system settings screen can add the suggestion, and the user confirms
        // it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val networks = arrayListOf(suggestion)
                val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS).apply {
                    putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, networks)
                }
                val resolved = intent.resolveActivity(packageManager)
                Log.i(TAG, "WIFI_ADD_NETWORKS resolve=$resolved networks=${networks.size}")
                // The launch only happens when some activity resolves the intent; otherwise the
                // code logs and falls through.
                if (resolved != null) {
                    // Both fields are set before launch because the launcher callback reads them.
                    this.pendingResult = result
                    this.pendingConnect = config
                    addWifiLauncher.launch(intent)
                    return
                }
                Log.w(TAG, "WIFI_ADD_NETWORKS not resolvable")
            } catch (e: Exception) {
                Log.e(TAG, "WIFI_ADD_NETWORKS launch failed", e)
                // fall through to specifier
            }
        }

        // Reached on Android 10, or when the add-networks intent does not resolve or throws.
        connectWithSpecifier(config, result)
    }

    /** Requests the network through a [WifiNetworkSpecifier], giving up after 60 seconds. */
    private fun connectWithSpecifier(config: WifiConfig, result: MethodChannel.Result) {
        Log.i(TAG, "connectWithSpecifier ssid=${config.ssid}")
        val builder = WifiNetworkSpecifier.Builder().setSsid(config.ssid)
        if (config.hidden) builder.setIsHiddenSsid(true)
        // Same passphrase rule as buildSuggestion. An invalid passphrase is reported with the
        // builder's message instead of falling back.
        if (config.security != "open" && config.password.isNotEmpty()) {
            try {
                builder.setWpa2Passphrase(config.password)
            } catch (e: IllegalArgumentException) {
                replyError(result, "failed", e.message ?: "Invalid WPA password")
                return
            }
        }

        val specifier = try {
            builder.build()
        } catch (e: Exception) {
            replyError(result, "failed", e.message ?: "Could not build network specifier")
            return
        }

        // A specifier request targets only Wi-Fi, and the system asks the user to approve the
        // network.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any earlier request and timeout are dropped first, so callbacks from an old attempt
        // cannot answer this result. A call still waiting on them is answered as cancelled.
        supersedeConnect?.invoke()
        cancelPendingConnect(cm)

        // Captured by replyOnce, the callback and the timeout, so the first of them to fire wins.
        var replied = false

        // Replies at most once, cancels the timeout and runs the reply on the main thread.
        fun replyOnce(block: () -> Unit) {
            if (replied) return
            replied = true
            connectTimeout?.let { mainHandler.removeCallbacks(it) }
            connectTimeout = null
            mainHandler.post { block() }
        }
        supersedeConnect = { replyOnce { result.error("cancelled", "Replaced by a newer connect request", null) } }

        // Each failure branch unregisters the callback and clears activeCallback only if it still
        // points to this instance.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "specifier onAvailable")
                replyOnce {
                    // The callback stays registered: unregistering it releases the request and
                    // tears the joined network down. cancelPendingConnect releases it later.
                    // Routes this process's network traffic through the joined network.
                    cm.bindProcessToNetwork(network)
                    result.success("success")
                }
            }

            override fun onUnavailable() {
                Log.w(TAG, "specifier onUnavailable")
                // Guards against replying after onAvailable; replyOnce checks the same flag.
                if (replied) return // already replied after onAvailable
                replyOnce {
                    try { cm.unregisterNetworkCallback(this) } catch (e: Exception) {}
                    if (activeCallback === this) activeCallback = null
                    result.error("failed", "Network unavailable — try Open settings", null)
                }
            }
        }
        // Set before requestNetwork so cancelPendingConnect can reach it even while the request is
        // pending.
        activeCallback = callback

        val timeout = Runnable {
            Log.w(TAG, "specifier timeout")
            replyOnce {
                // Uses the callback object directly, because inside the Runnable this is not the
                // callback.
                try { cm.unregisterNetworkCallback(callback) } catch (e: Exception) {}
                if (activeCallback === callback) activeCallback = null
                result.error("cancelled", "Timed out waiting for Wi-Fi dialog — try Open settings", null)
            }
        }
        connectTimeout = timeout
        // 60_000 ms is the 60-second limit.
        mainHandler.postDelayed(timeout, 60_000L)

        try {
            // Without the needed permission this call throws SecurityException, which gets its own
            // error code.
            cm.requestNetwork(request, callback)
            Log.i(TAG, "requestNetwork issued")
        } catch (e: SecurityException) {
            Log.e(TAG, "requestNetwork SecurityException", e)
            replyOnce {
                // Registration failed, so there is nothing to unregister. replyOnce still removes
                // the timeout.
                activeCallback = null
                result.error("permission_denied", e.message ?: "Permission denied — allow Nearby devices / Location for Wi-Fi", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "requestNetwork failed", e)
            replyOnce {
                activeCallback = null
                result.error("failed", e.message ?: "requestNetwork failed", null)
            }
        }
    }

    /**
     * Removes this app's suggestion for one network; if that fails, removes all of the
     * app's suggestions.
     */
    private fun handleForgetNetwork(call: MethodCall, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.error("unsupported", "Wi-Fi suggestions require Android 10 or newer", null)
            return
        }
        val ssid = call.argument<String>("ssid")?.trim().orEmpty()
        if (ssid.isEmpty()) {
            result.error("failed", "Missing SSID", null)
            return
        }
        // Rebuilt from the same fields buildSuggestion uses, so it can match the suggestion that
        // was added earlier.
        val config = WifiConfig(
            ssid = ssid,
            password = call.argument<String>("password").orEmpty(),
            security = call.argument<String>("security")?.lowercase().orEmpty(),
            hidden = call.argument<Boolean>("isHidden") ?: false,
        )
        val suggestion = buildSuggestion(config)
        if (suggestion == null) {
            result.error("failed", "Could not rebuild suggestion for '$ssid'", null)
            return
        }
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val status = wifiManager.removeNetworkSuggestions(listOf(suggestion))
            Log.i(TAG, "removeNetworkSuggestions('$ssid') status=$status")
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                result.success("success")
            } else {
                // Fall back to removing all of the app's suggestions (empty list).
                val all = wifiManager.removeNetworkSuggestions(emptyList())
                Log.i(TAG, "removeNetworkSuggestions(all fallback) status=$all")
                if (all == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) result.success("success")
                else result.error("failed", "removeNetworkSuggestions status=$status then $all", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "removeNetworkSuggestions failed", e)
            result.error("failed", e.message ?: "removeNetworkSuggestions failed", null)
        }
    }

    /** Remove every app-registered Wi-Fi suggestion. */
    private fun handleForgetAllSuggestions(result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.error("unsupported", "Wi-Fi suggestions require Android 10 or newer", null)
            return
        }
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // An empty list means every suggestion this app added.
            val status = wifiManager.removeNetworkSuggestions(emptyList())
            Log.i(TAG, "removeNetworkSuggestions(all) status=$status")
            if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) result.success("success")
            else result.error("failed", "removeNetworkSuggestions status=$status", null)
        } catch (e: Exception) {
            Log.e(TAG, "removeNetworkSuggestions(all) failed", e)
            result.error("failed", e.message ?: "removeNetworkSuggestions failed", null)
        }
    }

    /**
     * Cleanup used before the specifier fallback. Failures are only logged, and if removing the
     * one suggestion fails it removes all of them.
     */
    private fun removeSuggestionQuietly(config: WifiConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            val suggestion = buildSuggestion(config) ?: return
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val status = wifiManager.removeNetworkSuggestions(listOf(suggestion))
            Log.i(TAG, "cleanup removeNetworkSuggestions('${config.ssid}') status=$status")
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                val all = wifiManager.removeNetworkSuggestions(emptyList())
                Log.i(TAG, "cleanup removeNetworkSuggestions(all) status=$all")
            }
        } catch (e: Exception) {
            Log.w(TAG, "cleanup remove failed: ${e.message}")
        }
    }

    /**
     * With nothing pending it only resets fields that are already null, so callers may invoke it
     * at any time.
     */
    private fun cancelPendingConnect(cm: ConnectivityManager) {
        connectTimeout?.let { mainHandler.removeCallbacks(it) }
        connectTimeout = null
        activeCallback?.let {
            try { cm.unregisterNetworkCallback(it) } catch (e: Exception) {}
        }
        activeCallback = null
    }

    // ── permissions ───────────────────────────────────────────────────────

    private fun hasWifiPermissions(): Boolean = neededPermissions().all {
        // Every permission must be granted. On older Android, fine location granted and coarse
        // denied gives false.
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * TIRAMISU is Android 13 (API 33), which uses NEARBY_WIFI_DEVICES; earlier versions need the
     * location permissions.
     */
    private fun neededPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Ignores permission results that belong to other request codes.
        if (requestCode != REQ_PERMS) return
        val result = pendingResult
        val config = pendingConnect
        // Only the result is cleared; pendingConnect stays for the add-networks cancel fallback.
        pendingResult = null
        // An empty grantResults, as from an interrupted request, counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        Log.i(TAG, "permission result granted=$granted perms=${permissions.toList()} results=${grantResults.toList()}")
        // With nothing parked, no reply is owed.
        if (result == null || config == null) return
        if (granted || hasWifiPermissions()) {
            startConnectFlow(config, result)
        } else {
            // Both branches go on to startConnectFlow. On denial, the specifier path reports
            // permission_denied if requestNetwork throws.
            Log.w(TAG, "permissions denied; still attempting system add-network UI")
            startConnectFlow(config, result)
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private fun replyError(result: MethodChannel.Result, code: String, message: String) {
        // Posted to the main thread. An exception thrown by the result is logged instead of
        // propagating.
        mainHandler.post { try { result.error(code, message, null) } catch (e: Exception) { Log.e(TAG, "replyError failed", e) } }
    }

    private fun replySuccess(result: MethodChannel.Result, value: String) {
        // Same posting and exception handling as replyError.
        mainHandler.post { try { result.success(value) } catch (e: Exception) { Log.e(TAG, "replySuccess failed", e) } }
    }

    private companion object {
        const val TAG = "QrWifi"
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        const val REQ_PERMS = 4402
    }
}
