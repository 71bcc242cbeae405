/*
 * Holds the requested hotspot password; defaultParam is one shared instance whose password is
 * null.
 */
package com.albeto.sdk.internalimpl

/**
 * What the app asks for when the device opens its Wi-Fi: the 8-character hotspot password, or
 * null to let the device use its own.
 */
class WifiOpenParams(@JvmField val wifiPass: String?) {
    companion object {
        @JvmField
        val defaultParam = WifiOpenParams(null)
    }
}
