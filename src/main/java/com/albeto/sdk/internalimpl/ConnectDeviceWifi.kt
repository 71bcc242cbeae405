/*
 * Joins the phone to the device's Wi-Fi through WifiConnectionManager, choosing the connect call
 * by Android version, and returns its Boolean, or false on any exception.
 */
package com.albeto.sdk.internalimpl

import android.os.Build
import android.util.Log
import sdk.ble.wifi.WifiConnectionManager

/**
 * 连接设备 WiFi，失败时返回 false
 */
internal class ConnectDeviceWifi(
    private val manager: WifiConnectionManager,
    private val ssid: String,
    private val password: String,
    private val securityType: String
) {

    /**
     * The result is whatever the chosen connect call returns; securityType is passed only on the Q
     * path, and the legacy call takes just the SSID and password.
     */
    suspend fun execute(): Boolean {
        return try {
            Log.i("WifiConnectionManager", "Connecting to device WiFi: $ssid")

            // Q is API 29, so devices on API 29 and above take the Q path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+
                manager.connectWifiAndroidQ(ssid, password, securityType)
            } else {
                // Android 10 以下使用传统方式
                manager.connectWifiLegacy(ssid, password)
            }
        } catch (e: Exception) {
            // Any exception from either connect call is logged and turned into false rather than
            // thrown.
            Log.e("WifiConnectionManager", "Error connecting to WiFi: ${e.message}", e)
            false
        }
    }
}
