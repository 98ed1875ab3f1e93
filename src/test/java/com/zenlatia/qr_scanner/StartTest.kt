/*
 * Checks that creating MainActivity through setup installs handlers on both channels, since the
 * messenger answers "not implemented" on any channel without a handler.
 */
package com.zenlatia.qr_scanner

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun bothChannelsAnswerOnceTheActivityIsCreated() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("true"), activity.call("secure", "setSecure", mapOf("on" to true)).replies)
        // No permission is granted here, so false is the expected answer.
        assertEquals(listOf("false"), activity.call("wifi", "checkWifiPermissions").replies)
    }
}
