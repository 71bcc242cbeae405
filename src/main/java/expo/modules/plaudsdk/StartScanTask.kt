/*
 * Marks the module as scanning, starts the SDK scan, and resolves the promise with null.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

class StartScanTask(
  private val module: AlbetoSdkModule,
  private val promise: Promise
) : Runnable {

  override fun run() {
    module.isScanning = true
    AlbetoDeviceAgent.startScan()
    promise.resolve(null)
  }

}
