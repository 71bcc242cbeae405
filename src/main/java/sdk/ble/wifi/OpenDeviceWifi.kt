/*
 * Suspends until the current agent's openWifi call answers through an OpenWifiCallback, which
 * resumes with the WiFi name and password or with an error result. An exception thrown in this
 * path becomes an error result instead of propagating.
 */
package sdk.ble.wifi

import com.albeto.sdk.internalimpl.WifiOpenParams
import com.albeto.sdk.proto.AgentManager
import kotlin.coroutines.suspendCoroutine

/**
 * Open device WiFi.
 */
suspend fun openDeviceWifi(agent: WifiAgentImpl): WifiConfigInfo {
    return try {
        val result = suspendCoroutine<WifiConfigInfo> { continuation ->
            val callback = OpenWifiCallback(agent, continuation)

            AgentManager.getInstance().getCurrentAgent().openWifi(
                false,
                WifiOpenParams.defaultParam,
                callback
            )
        }
        result
    } catch (e: Exception) {
        WifiConfigInfo.error("Error opening device WiFi: ${e.message}")
    }
}
