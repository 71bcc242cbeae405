/*
 * Connects to a WPA/WPA2 network through the deprecated WifiConfiguration API. It adds a network
 * entry, enables it, then polls once a second for up to 30 seconds until the reported SSID matches
 * and an active network exists. On success that network is stored in the receiver's boundNetwork
 * and true is returned. A failed enable or a timeout removes the added entry and returns false.
 */
package com.albeto.sdk.internalimpl

import android.net.wifi.WifiConfiguration
import android.util.Log
import kotlinx.coroutines.delay
import sdk.ble.wifi.WifiConnectionManager

@Suppress("DEPRECATION")
internal suspend fun WifiConnectionManager.connectWifiLegacy(
    ssid: String,
    password: String,
): Boolean {
    return try {
        val wifiConfig = WifiConfiguration().apply {
            // The platform expects the SSID and key wrapped in double quotes, and
            // connectionInfo.ssid comes back quoted as well, so the quotes are stripped again
            // before comparing.
            SSID = "\"$ssid\""
            preSharedKey = "\"$password\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
            allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
            allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        }

        val networkId = wifiManager.addNetwork(wifiConfig)
        // A result of -1 means the configuration was rejected, so there is no entry to remove.
        if (networkId == -1) {
            return false
        }

        // Enable and connect
        val enabled = wifiManager.enableNetwork(networkId, true)
        if (!enabled) {
            wifiManager.removeNetwork(networkId)
            return false
        }

        // Wait for connection (timeout: 30 seconds)
        var attempts = 0
        while (attempts < 30) {
            delay(1000)
            attempts++

            val currentSsid = wifiManager.connectionInfo?.ssid?.removeSurrounding("\"")
            // A matching SSID with no active network yet keeps polling, so success needs both
            // conditions within the 30 attempts.
            if (currentSsid == ssid) {
                Log.i("WifiConnectionManager", "Connected to WiFi: $ssid")

                // Remember the active network once it is available
                connectivityManager.activeNetwork?.let {
                    boundNetwork = it
                    return true
                }
            }
        }

        wifiManager.removeNetwork(networkId)
        return false
    } catch (e: Exception) {
        Log.e("WifiConnectionManager", "Error in connectWifiLegacy: ${e.message}", e)
        return false
    }
}
