package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

/** Requests charging state and storage, ignoring a failure of either request. */
class ChargingStorageTask(
  private val promise: Promise
) : Runnable {

  override fun run() {
    runCatching { AlbetoDeviceAgent.getChargingState() }
    runCatching { AlbetoDeviceAgent.getStorage() }
    // Resolves null even when both requests threw; returns no result itself.
    promise.resolve(null)
  }

}
