/*
 * Starts an audio export of one session into exportsDir, which mkdirs creates if missing. run
 * never settles the promise itself; the ExportCallbackAdapter it passes does.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import java.io.File
import sdk.AlbetoDeviceAgent
import sdk.audio.AudioExportFormat

class ExportAudioTask(
  private val module: AlbetoSdkModule,
  private val exportsDir: File,
  private val sessionId: Long,
  private val options: ExportOptions,
  private val format: AudioExportFormat,
  private val promise: Promise
) : Runnable {

  override fun run() {
    exportsDir.mkdirs()
    AlbetoDeviceAgent.exportAudio(sessionId, exportsDir, format, options.channels, ExportCallbackAdapter(module, sessionId, promise))
  }

}
