package com.zenlatia.qr_scanner

/** The network of one connect or forget call, as read from the Flutter arguments. */
data class WifiConfig(
    val ssid: String,
    val password: String,
    /** Lowercased security type from the QR code, such as "wpa", "wep" or "open". */
    val security: String,
    val hidden: Boolean,
)
