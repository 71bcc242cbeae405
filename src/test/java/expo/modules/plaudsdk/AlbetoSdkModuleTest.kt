/*
 * Calls the module's functions through JsHost and checks how each promise settles: the rejection
 * code, or fields of the resolved Bundle, plus events the module sent. Each test gets a fresh
 * JsHost, since JUnit creates a new test instance per method. @After destroys the AgentManager
 * instance, so a test that started the SDK leaves nothing for the next one.
 */
package expo.modules.plaudsdk

import android.bluetooth.BluetoothAdapter
import example.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.albeto.sdk.proto.AgentManager
import android.os.Bundle
import sdk.AlbetoDeviceAgent
import sdk.permission.PermissionManager

@RunWith(RobolectricTestRunner::class)
class AlbetoSdkModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = JsHost(app)

    @After
    fun stop() {
        AgentManager.getInstance()?.destroy()
    }

    private fun grantBluetoothPermissions() = shadowOf(app).grantPermissions(*PermissionManager.requiredPermissions)

    @Test
    fun initSdkStartsTheSdkWithTheModuleAsListener() {
        // No platform server runs here; init must still resolve without a code, create the
        // AgentManager and install the module's listener as the SDK's listener.
        val result = host.call("initSdk", mapOf("userAccessToken" to "token", "customDomain" to "127.0.0.1:9", "userId" to "u1"))
        assertNull(result.code)
        assertNotNull(AgentManager.getInstance())
        assertSame((host.module as AlbetoSdkModule).listener, AlbetoDeviceAgent.listener)
        val connected = host.call("isConnected").value as Bundle
        // The default of true makes a missing connected key fail the check instead of passing as
        // false.
        assertEquals(false, connected.getBoolean("connected", true))
    }

    @Test
    fun permissionRequestResolvesGrantedOrNot() {
        assertEquals(false, (host.call("requestPermissions").value as Bundle).getBoolean("granted"))
        grantBluetoothPermissions()
        assertEquals(true, (host.call("requestPermissions").value as Bundle).getBoolean("granted"))
    }

    @Test
    fun scanningNeedsPermissionsAndBluetooth() {
        // Without permissions startScan rejects. With them but Bluetooth off it resolves and
        // reports bluetoothNotPoweredOn through a scanTimeout event.
        assertEquals("ERR_ALBETO_PERMISSIONS", host.call("startScan").code)
        grantBluetoothPermissions()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        val result = host.call("startScan")
        assertNull(result.code)
        assertEquals("bluetoothNotPoweredOn", host.event("scanTimeout")?.getString("reason"))
    }

    @Test
    fun connectToADeviceNotScannedIsRejected() {
        // Nothing has been scanned, so no address is known to the module.
        val result = host.call("connect", mapOf("uuid" to "00:11:22:33:44:55"))
        assertEquals("ERR_ALBETO_UNKNOWN_DEVICE", result.code)
        // A string where an object is expected rejects with ERR_ARGUMENT_CAST.
        assertEquals("ERR_ARGUMENT_CAST", host.call("deleteFile", "not an object").code)
    }
}
