/*
 * Tests the "wifi" channel's connect method under Robolectric by sending calls through the
 * engine's messenger, firing the registered network callbacks or the add-networks screen's result,
 * and then reading each Reply. The @Before step clears the static RemoveStatuses record, grants
 * NEARBY_WIFI_DEVICES and builds a fresh MainActivity, so each test starts with permission
 * granted. Replies are posted to the main looper, so tests advance it: idle(0) runs only the work
 * that is due now, and idle(60) passes the 60-second timeout. Unless registerAddNetworksScreen has
 * run, connect goes through a network request; once it has run, the settings screen is launched
 * instead.
 */
package com.zenlatia.qr_scanner

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSuggestion
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** A system that refuses every network request for want of permission. */
@Implements(ConnectivityManager::class)
class RefusingConnectivityManager : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback) {
        // The test expects connect to turn this into the error code permission_denied, carrying
        // the exception's message.
        throw SecurityException("no permission")
    }
}

/**
 * RemoveStatuses takes over WifiManager.removeNetworkSuggestions, so the fallback paths can be
 * checked through its record of list sizes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RemoveStatuses::class])
class ConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nearby = Manifest.permission.NEARBY_WIFI_DEVICES
    private val home = mapOf("ssid" to "Home", "password" to "secret123", "security" to "WPA")
    /**
     * The exact error a pending network request gets once 60 seconds pass with no callback; it is
     * shared by the timeout and replacement tests.
     */
    private val timedOut = "error cancelled: Timed out waiting for Wi-Fi dialog — try Open settings"
    /**
     * The controller is kept, not just the activity, so tests can destroy the activity and check
     * that pending requests are unregistered.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val manager get() = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * The shadow's networkCallbacks set shows which requests connect has registered and not yet
     * unregistered.
     */
    private val cm get() = shadowOf(manager)

    @Before
    fun start() {
        RemoveStatuses.reset()
        // Granted before setup so connect does not stop to ask for permission; tests that need the
        // request deny the permission first.
        shadowOf(app).grantPermissions(nearby)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The default network is WPA with a 9-character password, so it passes the 8–63 length check.
     */
    private fun connect(args: Map<String, Any?> = home) = activity.call("wifi", "connect", args)
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Makes ACTION_WIFI_ADD_NETWORKS resolve; the DEFAULT category is needed for an implicit
     * startActivity match. Connect takes the screen path only after this has run.
     */
    private fun registerAddNetworksScreen() {
        val screen = ComponentName("com.android.settings", "AddNetworks")
        shadowOf(app.packageManager).addActivityIfNotPresent(screen)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            screen,
            IntentFilter(Settings.ACTION_WIFI_ADD_NETWORKS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
    }

    /** Connects through the add-networks screen, which ends with [code] and [results]. */
    private fun connectThroughScreen(code: Int, vararg results: Int): Reply {
        // Precondition: registerAddNetworksScreen has run, or no activity was started for a result
        // and the next line fails.
        val reply = connect()
        val data = Intent().putIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, ArrayList(results.toList()))
        // Delivers the result to the activity as if the screen had finished with this code and
        // this per-network result list.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        idle(0)
        return reply
    }

    @Test
    fun connectJoinsTheNetworkThroughTheSpecifier() {
        val reply = connect()
        assertEquals(emptyList<String>(), reply.replies)
        // single() also checks that exactly one request was registered.
        val callback = cm.networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)
        // The onUnavailable after onAvailable, and the 60 seconds after it, must not add a second
        // reply or drop the bound network.
        callback.onUnavailable()
        idle(60)
        assertEquals(listOf("success"), reply.replies)
        assertEquals(network, manager.boundNetworkForProcess)
        // The callback stays registered after success while the network is bound; only destroy
        // removes it.
        assertEquals(setOf(callback), cm.networkCallbacks)
        controller.destroy()
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun connectRefusesMissingSsidWepAndBadPasswords() {
        // With permission denied, the checks on these arguments must still fail before any
        // permission request is made.
        shadowOf(app).denyPermissions(nearby)
        // An SSID of only spaces counts as missing.
        assertEquals(listOf("error failed: Missing SSID"), connect(mapOf("ssid" to " ")).replies)
        // A mixed-case "WeP" is still refused as WEP.
        assertTrue(connect(mapOf("ssid" to "Old", "security" to "WeP")).replies.single().startsWith("error unsupported: WEP"))
        assertNull(shadowOf(activity).lastRequestedPermission)
        shadowOf(app).grantPermissions(nearby)
        // A 5-character WPA password fails the 8–63 check once permission is granted.
        assertEquals(
            listOf("error failed: Invalid Wi-Fi config (check password length 8–63 for WPA)"),
            connect(mapOf("ssid" to "Home", "password" to "short", "security" to "WPA")).replies,
        )
    }

    @Test
    fun theAnswerToThePermissionRequestResumesConnect() {
        shadowOf(app).denyPermissions(nearby)
        val reply = connect()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(4402, request.requestCode)
        assertArrayEquals(arrayOf(nearby), request.requestedPermissions)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // A result under another request code (1 here) is ignored, so no network is requested yet.
        activity.onRequestPermissionsResult(1, arrayOf(nearby), granted)
        assertTrue(cm.networkCallbacks.isEmpty())
        // Only the result for code 4402 resumes the waiting connect and registers the request.
        activity.onRequestPermissionsResult(4402, arrayOf(nearby), granted)
        cm.networkCallbacks.single().onUnavailable()
        idle(60)
        assertEquals(listOf("error failed: Network unavailable — try Open settings"), reply.replies)
    }

    @Test
    fun theSpecifierRequestTimesOutAfterSixtySeconds() {
        val reply = connect()
        // At 59 seconds the request is still pending, with no reply and its callback still
        // registered.
        idle(59)
        assertEquals(emptyList<String>(), reply.replies)
        idle(1)
        assertEquals(listOf(timedOut), reply.replies)
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    @Config(shadows = [RefusingConnectivityManager::class])
    fun aRequestRefusedForWantOfPermissionIsReported() {
        val reply = connect()
        // Idling past the timeout checks that the refused request leaves only its one error reply.
        idle(60)
        assertEquals(listOf("error permission_denied: no permission"), reply.replies)
    }

    @Test
    fun aNewConnectOrDestroyCancelsThePendingRequest() {
        val first = connect()
        val second = connect(mapOf("ssid" to "Cafe", "security" to "open"))
        // The second connect unregisters the first request before it registers its own, so only
        // one callback is left.
        assertEquals(1, cm.networkCallbacks.size)
        idle(60)
        assertEquals(listOf("error cancelled: Replaced by a newer connect request"), first.replies)
        assertEquals(listOf(timedOut), second.replies)
        val third = connect()
        // Destroy cancels the pending request without replying, so the third Reply stays empty
        // even after the 60 seconds.
        controller.destroy()
        idle(60)
        assertEquals(emptyList<String>(), third.replies)
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun connectLaunchesTheAddNetworksScreenWithTheSuggestion() {
        registerAddNetworksScreen()
        val reply = connect()
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, launched.action)
        // The screen gets a single suggestion for the requested SSID.
        val suggestions = launched.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, WifiNetworkSuggestion::class.java)
        assertEquals("Home", suggestions!!.single().ssid)
        // RESULT_OK with no data is enough for success.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, null)
        idle(0)
        assertEquals(listOf("success"), reply.replies)
    }

    @Test
    fun theAddNetworksResultListDecidesCancelledAndOtherCodes() {
        registerAddNetworksScreen()
        // The per-network list decides before the result code does: ALREADY_EXISTS counts as
        // success even when the screen reports RESULT_CANCELED.
        val exists = connectThroughScreen(Activity.RESULT_CANCELED, Settings.ADD_WIFI_RESULT_ALREADY_EXISTS)
        assertEquals(listOf("success"), exists.replies)
        // 5 is neither RESULT_OK nor RESULT_CANCELED; the SUCCESS entry in the list still gives
        // success.
        assertEquals(listOf("success"), connectThroughScreen(5, Settings.ADD_WIFI_RESULT_SUCCESS).replies)
        assertEquals(
            listOf("error failed: Add-network UI returned code 5"),
            connectThroughScreen(5, Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED).replies,
        )
        // None of the screen results above started a network request.
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun aCancelledAddNetworksScreenFallsBackToTheSpecifier() {
        registerAddNetworksScreen()
        val reply = connectThroughScreen(Activity.RESULT_CANCELED)
        // A cancel with an empty result list first removes the one-network suggestion, then falls
        // back to a network request.
        assertEquals(listOf(1), RemoveStatuses.removed)
        assertEquals(emptyList<String>(), reply.replies)
        cm.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(3))
        idle(0)
        assertEquals(listOf("success"), reply.replies)
    }
}
