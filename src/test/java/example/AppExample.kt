package example

import android.bluetooth.BluetoothAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.permission.PermissionManager

/**
 * The README's example: plays a JavaScript app driving the Expo module, printing each call, its
 * result and the events the module sends. Run with
 * mvn -B test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val js = JsHost(app) { println(it) }
        println("Expo module found in the app's package list: ${js.module.definition().name}")

        js.call("initSdk", mapOf("userAccessToken" to "example-user-token", "customDomain" to "127.0.0.1:9", "userId" to "0123456789abcdef0123456789abcdef"))
        js.call("isConnected")

        println("-- the user refuses the Bluetooth permissions")
        js.call("requestPermissions")
        println("-- the user grants them")
        shadowOf(app).grantPermissions(*PermissionManager.requiredPermissions)
        js.call("requestPermissions")

        println("-- Bluetooth is off")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        js.call("startScan")
    }
}
