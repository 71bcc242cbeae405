/*
 * Bridges the device's openWifi response to a suspended coroutine, and every branch of onCallback
 * resumes the continuation exactly once with a WifiConfigInfo.
 */
package sdk.ble.wifi

import android.util.Log
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.BaseRsp
import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.OpenWiFiRsp
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class OpenWifiCallback(
    private val agent: WifiAgentImpl,
    private val continuation: Continuation<WifiConfigInfo>
) : Callbacks.ResponseCallback<OpenWiFiRsp> {
    override fun onCallback(rsp: OpenWiFiRsp?) {
        val openWiFiRsp = rsp
        // A null response or any status other than 0 counts as failure, and a null response
        // appears as status -1 in the message.
        if (openWiFiRsp?.status == 0) {
            // Get WiFi ssid and password from device info
            val device = AgentManager.getInstance().getCurrentAgent().getBleDevice()
            // A non-empty serial number is required because it is the input for deriving the name
            // and password when the device reports none.
            if (device != null && device.getSerialNumber().length > 0) {
                // Device-reported values take precedence, and calculateWifiName runs only when
                // getWiFiName returns null.
                val ssid = device.getWiFiName() ?: agent.calculateWifiName(device.getSerialNumber())
                val password = device.getWiFiPwd() ?: agent.calculateWifiPassword(device.getSerialNumber())

                Log.i("WifiAgentImpl", "WiFi opened, name: $ssid")
                continuation.resume(WifiConfigInfo.success(ssid, password))
            } else {
                Log.e("WifiAgentImpl", "Cannot determine WiFi name: device info unavailable")
                continuation.resume(WifiConfigInfo.error("Cannot determine WiFi name"))
            }
        } else {
            val errorMessage = "openWiFi failed with status: ${openWiFiRsp?.status ?: -1}"
            Log.e("WifiAgentImpl", errorMessage)
            continuation.resume(WifiConfigInfo.error(errorMessage))
        }
    }
}
