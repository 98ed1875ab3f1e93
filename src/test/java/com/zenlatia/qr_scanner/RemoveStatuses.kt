package com.zenlatia.qr_scanner

import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

/** Answers removeNetworkSuggestions with the queued statuses (then success) and records each list's size. */
@Implements(WifiManager::class)
class RemoveStatuses : ShadowWifiManager() {
    @Implementation
    protected fun removeNetworkSuggestions(suggestions: List<WifiNetworkSuggestion>): Int {
        removed += suggestions.size
        return statuses.removeFirstOrNull() ?: WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
    }

    companion object {
        val statuses = ArrayDeque<Int>()
        val removed = mutableListOf<Int>()

        /** Called before each test: the queue and record are static. */
        fun reset() {
            statuses.clear()
            removed.clear()
        }
    }
}
