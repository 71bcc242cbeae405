package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

class DeleteFileTask(
  private val options: DeleteOptions,
  private val promise: Promise
) : Runnable {

  override fun run() {
    // Any exception rejects with ERR_ALBETO_DELETE, using its message when present.
    try {
      AlbetoDeviceAgent.deleteFile(options.sessionId)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("ERR_ALBETO_DELETE", e.message ?: "deleteFile failed", e)
    }
  }

}
