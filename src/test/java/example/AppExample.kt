/*
 * Runs one whole app session through the module's JavaScript-facing functions and prints each step
 * instead of asserting. Each step relies on state left by the one before: the token registered on
 * the platform is used by initSdk, scanning must see the recorder before connect by serial number,
 * and the second connect reuses the recorder's address. Waits go through JsHost.await, which pumps
 * the main looper until an event appears. The nested use blocks close the licence and platform
 * servers even if a step throws.
 */
package example

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import java.io.File
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.BluetoothLeOperation
import com.albeto.sdk.proto.HttpHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.NiceBuildSdk
import sdk.permission.PermissionManager
import standin.LicenceServer
import standin.PlatformServer
import standin.Recorder

/**
 * The README's example: plays a JavaScript app driving the Expo module, printing each call, its
 * result and the events the module sends, with the platform, licence server and recorder played
 * by their stand-ins. Run with
 * mvn -B test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        PlatformServer().use { platform ->
        LicenceServer().use { licence ->
            platform.registerUser("example-user-token")
            // Set before initSdk, as DeviceHarness also does, so the SDK's HTTP calls go to the
            // local licence server.
            HttpHelper.baseUrl = licence.baseUrl
            val app = RuntimeEnvironment.getApplication()
            val js = JsHost(app) { println(it) }
            println("Expo module found in the app's package list: ${js.module.definition().name}")
            println("platform stand-in at ${platform.baseUrl}, licence stand-in at ${licence.baseUrl}")

            js.call("initSdk", mapOf("userAccessToken" to "example-user-token", "customDomain" to platform.domain,
                "userId" to "0123456789abcdef0123456789abcdef"))
            // Pumps the main looper until the partner key pair is ready or 15 s pass, and prints
            // whichever result it reached.
            println("partner key pair from the platform: ${js.await { NiceBuildSdk.isPartnerDataReady() }}")
            js.call("isConnected")

            println("-- the user refuses the Bluetooth permissions")
            js.call("requestPermissions")
            println("-- the user grants them")
            // Grants exactly the permissions PermissionManager lists, so the second
            // requestPermissions resolves as granted.
            shadowOf(app).grantPermissions(*PermissionManager.requiredPermissions)
            js.call("requestPermissions")

            println("-- Bluetooth is off")
            // With the adapter off, startScan still resolves; AlbetoSdkModuleTest shows the
            // failure arriving as a scanTimeout event.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
            js.call("startScan")

            println("-- Bluetooth is on; a recorder advertises")
            js.bluetoothOn()
            js.call("startScan")
            val recorder = Recorder("8810000000000001")
            recorder.advertise()
            // The recorder must appear in a scan result before connect, which rejects a device it
            // has not scanned.
            js.await { js.event("scanResult") != null }
            js.call("stopScan")
            js.call("connect", mapOf("serialNumber" to recorder.serialNumber))
            println("serial number signed by the platform for ${BluetoothLeOperation.flutterData["snSignature_forSN"]}: " +
                "${BluetoothLeOperation.flutterData["snSignature"]}")
            // event returns the latest connectState, so the first one reporting connected ends the
            // wait.
            js.await { js.event("connectState")?.getBoolean("connected") == true }
            js.call("isConnected")

            println("-- the recorder's state and recordings")
            js.call("getChargingAndStorage")
            js.await { js.event("storage") != null }
            js.call("getFileList", mapOf("startSessionId" to 0))
            js.await { js.event("fileList") != null }
            js.call("deleteFile", mapOf("sessionId" to recorder.recordings.firstKey()))
            js.await { js.event("deleteFile") != null }
            js.call("getFileList", mapOf("startSessionId" to 0))
            // A fileList event is already present from the first listing, so the count is what
            // tells the list after the deletion has arrived.
            js.await { js.events.count { it.first == "fileList" } == 2 }

            println("-- export a recording")
            val exported = js.call("exportAudio", mapOf("sessionId" to recorder.recordings.firstKey(), "format" to "wav"),
                timeoutMs = 30_000).value as Bundle
            println("exported ${exported.getString("outputPath")}: ${File(exported.getString("outputPath")!!).length()} bytes")

            println("-- disconnect, then connect again by uuid and depair")
            js.call("disconnect")
            js.await { js.event("connectState")?.getBoolean("connected") == false }
            js.call("connect", mapOf("uuid" to recorder.address))
            // The first connected event is still in the list, so the wait counts until there are
            // two.
            js.await { js.events.count { it.first == "connectState" && it.second?.getBoolean("connected") == true } == 2 }
            js.call("depair", mapOf("clear" to false))
            // Waits for both the depair event and a latest connectState that reports disconnected.
            js.await { js.event("depair") != null && js.event("connectState")?.getBoolean("connected") == false }
            js.call("isConnected")
            // Destroys the agent before the use blocks close both servers.
            AgentManager.getInstance()?.destroy()
        }
        }
    }
}
