/*
 * Resolves the promise with a bundle whose connected key holds the SDK's current connection state.
 */
package expo.modules.plaudsdk

import androidx.core.os.bundleOf
import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

class IsConnectedTask(
  private val promise: Promise
) : Runnable {

  override fun run() {
    promise.resolve(bundleOf("connected" to AlbetoDeviceAgent.isConnected()))
  }

}
