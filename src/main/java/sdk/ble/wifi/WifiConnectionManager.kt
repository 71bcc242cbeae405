/*
 * Connects the app to a device's Wi-Fi hotspot and disconnects it again. connectToDeviceWifi
 * delegates to ConnectDeviceWifi, which is given this manager and its system services.
 * connectWifiAndroidQ requests the network through ConnectivityManager and binds the whole process
 * to it. boundNetwork and networkCallback hold that state until disconnectWifi releases both.
 */
package sdk.ble.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.albeto.sdk.internalimpl.ConnectDeviceWifi
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Joins the device's Wi-Fi hotspot and binds the app's traffic to it, and leaves it again.
 */
class WifiConnectionManager(context: Context) {
    /**
     * The application context is used, so the manager does not keep an Activity passed in as
     * context.
     */
    internal val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    internal val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Set only after a successful bind. disconnectWifi unbinds the process only while this is
     * non-null.
     */
    internal var boundNetwork: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Joins ssid with password; securityType is passed on from the caller. False when the network
     * cannot be joined.
     */
    suspend fun connectToDeviceWifi(ssid: String, password: String, securityType: String): Boolean =
        ConnectDeviceWifi(this, ssid, password, securityType).execute()

    /**
     * Android 10 and later: asks for the hotspot as a local-only network and binds the process to
     * it once it is available, waiting up to 30 s.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    suspend fun connectWifiAndroidQ(ssid: String, password: String, securityType: String): Boolean {
        Log.i("WifiConnectionManager", "Requesting network $ssid ($securityType)")
        // By default a request includes NET_CAPABILITY_INTERNET, which a hotspot without internet
        // access would not match, so it is removed here. securityType is only logged; the
        // specifier always uses a WPA2 passphrase.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build())
            .build()
        val network = withTimeoutOrNull(30_000L) {
            suspendCancellableCoroutine<Network?> { continuation ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // isActive stops a second resume. For example, onAvailable may arrive
                        // after the timeout has cancelled the wait, or onUnavailable may follow
                        // onAvailable.
                        if (continuation.isActive) continuation.resume(network)
                    }

                    override fun onUnavailable() {
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
                // Stored before requestNetwork is called, so disconnectWifi can unregister it even
                // when the 30 s timeout fires first.
                networkCallback = callback
                connectivityManager.requestNetwork(request, callback)
            }
        }
        if (network == null) {
            Log.e("WifiConnectionManager", "Network $ssid not available")
            // Also releases the network request, which stays registered after a timeout or
            // onUnavailable.
            disconnectWifi()
            return false
        }
        // From here on, the process's sockets go through the hotspot instead of the default
        // network.
        connectivityManager.bindProcessToNetwork(network)
        boundNetwork = network
        return true
    }

    /**
     * Leaves the hotspot: unbinds the process and releases the network request.
     */
    fun disconnectWifi() {
        boundNetwork?.let { connectivityManager.bindProcessToNetwork(null) }
        boundNetwork = null
        networkCallback?.let {
            // runCatching absorbs the exception that unregisterNetworkCallback throws for a
            // callback that is no longer registered.
            runCatching { connectivityManager.unregisterNetworkCallback(it) }
        }
        networkCallback = null
    }
}
