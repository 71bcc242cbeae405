/*
 * Handles a connect request: it clears the module's scanning flag and looks the device up by uuid
 * or serial number. If found, it runs the handshake and connect on module.scope, so the promise
 * settles only after those calls return or throw.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import kotlinx.coroutines.launch
import sdk.AlbetoDeviceAgent

/** Looks up a scanned device, runs the handshake, then connects through the SDK. */
class ConnectTask(
  private val module: AlbetoSdkModule,
  private val options: ConnectOptions,
  private val promise: Promise,
  private val token: String?
) : Runnable {

  override fun run() {
    module.isScanning = false
    val device = module.lookupDevice(options.uuid, options.serialNumber)
    if (device == null) {
      promise.reject(AlbetoSdkException("Unknown device — scan first, then connect by uuid or serialNumber", "ERR_ALBETO_UNKNOWN_DEVICE"))
    } else {
      // This is set before the handshake runs, so it stays set even when connecting fails.
      module.connectedDevice = device
      module.scope.launch {
        try {
          module.prepareHandshake(device)
          // A null or empty token uses the connect overload without a token.
          if (token.isNullOrEmpty()) {
            AlbetoDeviceAgent.connectBleDevice(device)
          } else {
            AlbetoDeviceAgent.connectBleDevice(device, token)
          }
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject(AlbetoSdkException(e.message ?: "connect failed", "ERR_ALBETO_CONNECT"))
        }
      }
    }
  }

}
