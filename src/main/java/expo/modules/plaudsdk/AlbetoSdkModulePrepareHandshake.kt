package expo.modules.plaudsdk

import com.torsatec.penblesdk.entity.BleDevice
import kotlinx.coroutines.delay
import sdk.NiceBuildSdk

// Waits up to 10 s for partner handshake data, then signs and stores the device serial number.
// Failures while signing are ignored.
internal suspend fun prepareHandshake(device: BleDevice, module: AlbetoSdkModule) {
  // Wait for partner handshake data.
  val deadline = System.currentTimeMillis() + 10_000
  // Polls every 200 ms and continues after the deadline even if partner data never became ready.
  while (!NiceBuildSdk.isPartnerDataReady() && System.currentTimeMillis() < deadline) {
    delay(200)
  }
  val sn = device.serialNumber
  // Without a serial number there is nothing to sign.
  if (sn.isNullOrEmpty()) return
  runCatching {
    val type = module.deviceType(sn)
    NiceBuildSdk.signAndStoreDeviceSn(type, sn)
  }
}
