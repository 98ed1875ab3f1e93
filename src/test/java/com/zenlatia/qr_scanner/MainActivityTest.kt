/*
 * Tests the "secure" channel and the "wifi" methods other than connect, each time on a fresh
 * MainActivity, comparing Reply.replies with the expected text. Unlike ConnectTest, the setup
 * grants no permission, so checkWifiPermissions begins false. WifiManager.removeNetworkSuggestions
 * is answered by the RemoveStatuses shadow: tests queue statuses in its static deque and check the
 * recorded list sizes, and start clears both before each test.
 */
package com.zenlatia.qr_scanner

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RemoveStatuses::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        RemoveStatuses.reset()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun wifi(method: String, args: Map<String, Any?>? = null) = activity.call("wifi", method, args).replies

    @Test
    fun setSecureBlocksScreenCaptureOnlyWhenOn() {
        // The flags are read again on every call, so the one lambda can check the window before
        // and after each change.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertEquals(listOf("true"), activity.call("secure", "setSecure", mapOf("on" to true)).replies)
        assertTrue(secure())
        // With no arguments, "on" is missing and the flag is cleared; the call still answers true.
        assertEquals(listOf("true"), activity.call("secure", "setSecure").replies)
        assertFalse(secure())
        assertEquals(listOf("not implemented"), activity.call("secure", "other").replies)
    }

    @Test
    fun checkWifiPermissionsNeedsNearbyWifiDevices() {
        assertEquals(listOf("false"), wifi("checkWifiPermissions"))
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        assertEquals(listOf("true"), wifi("checkWifiPermissions"))
    }

    @Test
    fun openWifiSettingsOpensTheSettingsOrAnswersFalse() {
        assertEquals(listOf("true"), wifi("openWifiSettings"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves, and the method then answers false instead of failing.
        shadowOf(app).checkActivities(true)
        assertEquals(listOf("false"), wifi("openWifiSettings"))
    }

    @Test
    fun openUriOpensTheUrlInTheGivenPackageWhenItCan() {
        val url = "https://example.com/menu"
        // No app is registered for https yet, so the URL cannot be opened.
        assertEquals(listOf("error failed: No app can open $url"), wifi("openUri", mapOf("url" to url)))
        val browser = ComponentName("org.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
        // The spaces around the URL are trimmed, and the installed package is set on the intent.
        assertEquals(listOf("true"), wifi("openUri", mapOf("url" to " $url ", "package" to "org.browser")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(url, started.dataString)
        assertEquals("org.browser", started.`package`)
        // A package that is not installed is left off the intent, which is then started without
        // one.
        assertEquals(listOf("true"), wifi("openUri", mapOf("url" to url, "package" to "not.installed")))
        assertNull(shadowOf(activity).nextStartedActivity.`package`)
        assertEquals(listOf("error failed: Missing url"), wifi("openUri", mapOf("url" to " ")))
    }

    @Test
    fun forgetNetworkRemovesTheNetworksSuggestion() {
        assertEquals(listOf("error failed: Missing SSID"), wifi("forgetNetwork", mapOf("ssid" to " ")))
        // An SSID alone is enough; a single one-network suggestion is removed.
        assertEquals(listOf("success"), wifi("forgetNetwork", mapOf("ssid" to "Home", "password" to "secret123")))
        assertEquals(listOf(1), RemoveStatuses.removed)
    }

    @Test
    fun forgetNetworkFallsBackToRemovingAllSuggestions() {
        // The first call gets status 1 for the one-network removal, then 0 (success) for the
        // empty-list removal of all suggestions; the second call gets 1 and then 2.
        RemoveStatuses.statuses += listOf(1, 0, 1, 2)
        assertEquals(listOf("success"), wifi("forgetNetwork", mapOf("ssid" to "Home")))
        assertEquals(listOf(1, 0), RemoveStatuses.removed)
        // Both statuses appear in the error, in order.
        assertEquals(listOf("error failed: removeNetworkSuggestions status=1 then 2"), wifi("forgetNetwork", mapOf("ssid" to "Home")))
    }

    @Test
    fun forgetAllSuggestionsRemovesEverySuggestion() {
        assertEquals(listOf("success"), wifi("forgetAllSuggestions"))
        // An empty list asks the system to remove every suggestion.
        assertEquals(listOf(0), RemoveStatuses.removed)
        RemoveStatuses.statuses += 3
        // A queued non-success status is reported as it was returned.
        assertEquals(listOf("error failed: removeNetworkSuggestions status=3"), wifi("forgetAllSuggestions"))
    }

    @Test
    fun unknownWifiMethodsAreNotImplemented() {
        assertEquals(listOf("not implemented"), wifi("scan"))
    }
}
