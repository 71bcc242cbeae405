/*
 * Asks the SDK to disconnect, then resolves the promise with null once that call returns.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

class DisconnectTask(
  private val promise: Promise
) : Runnable {

  override fun run() {
    AlbetoDeviceAgent.disconnect()
    promise.resolve(null)
  }

}
