/*
 * Clears the module's scanning flag before stopping the SDK scan, then resolves with null.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

class StopScanTask(
  private val module: AlbetoSdkModule,
  private val promise: Promise
) : Runnable {

  override fun run() {
    module.isScanning = false
    AlbetoDeviceAgent.stopScan()
    promise.resolve(null)
  }

}
