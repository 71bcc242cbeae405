package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import sdk.AlbetoDeviceAgent

/** Requests the file list; the promise resolves without the list itself. */
class GetFileListTask(
  private val startSessionId: Long,
  private val promise: Promise
) : Runnable {

  override fun run() {
    // startSessionId passes unchanged to getFileList, with no range check.
    AlbetoDeviceAgent.getFileList(startSessionId)
    promise.resolve(null)
  }

}
