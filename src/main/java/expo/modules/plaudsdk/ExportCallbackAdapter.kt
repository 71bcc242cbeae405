/*
 * Serves as the SDK export callback for one session. Progress calls may come many times, and
 * onComplete or onError settles the promise. The progress events and the success result both carry
 * the session id so the JavaScript side can match them.
 */
package expo.modules.plaudsdk

import androidx.core.os.bundleOf
import expo.modules.kotlin.Promise
import java.io.File
import sdk.audio.AudioExporter

/** Forwards export progress as exportProgress events and settles the export promise. */
class ExportCallbackAdapter(
  private val module: AlbetoSdkModule,
  private val sessionId: Long,
  private val promise: Promise
) : AudioExporter.ExportCallback {

  override fun onProgress(progress: Int, message: String) {
    module.emit("exportProgress", bundleOf("sessionId" to sessionId, "progress" to progress, "message" to message))
  }

  override fun onComplete(output: File) {
    promise.resolve(bundleOf("sessionId" to sessionId, "outputPath" to output.absolutePath))
  }

  override fun onError(error: String) {
    // The SDK's error string becomes the rejection message under the code ERR_ALBETO_EXPORT.
    promise.reject(AlbetoSdkException(error, "ERR_ALBETO_EXPORT"))
  }

}
