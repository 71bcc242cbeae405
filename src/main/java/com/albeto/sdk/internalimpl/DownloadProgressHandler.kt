/*
 * Adapts a two-argument progress function into firmware download callbacks, wrapping each report
 * in an UpdateProgress and posting it to the main dispatcher.
 */
package com.albeto.sdk.internalimpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sdk.firmware.FirmwareUpdateCallback
import sdk.firmware.UpdateProgress

internal class DownloadProgressHandler(
    private val callback: FirmwareUpdateCallback,
) : (Int, String) -> Unit {
    override fun invoke(progress: Int, message: String) {
        // Progress is delivered to the callback on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            // The percentage comes first, then a fixed title, and the caller's message passes
            // through unchanged as the third field.
            callback.onDownloadProgress(
                UpdateProgress(
                    progress,
                    "Downloading firmware...",
                    message,
                )
            )
        }
    }
}
