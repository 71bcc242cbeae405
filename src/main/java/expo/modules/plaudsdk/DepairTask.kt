/*
 * Depairs through the SDK, passing the clear flag, then resolves the promise with null.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

class DepairTask(
  private val promise: Promise,
  private val clear: Boolean
) : Runnable {

  override fun run() {
    AlbetoDeviceAgent.depair(clear)
    promise.resolve(null)
  }

}
