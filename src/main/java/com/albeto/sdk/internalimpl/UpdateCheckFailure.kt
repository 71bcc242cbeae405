/*
 * Turns an exception into a suspend block that reports it as a failed update-check result.
 */
package com.albeto.sdk.internalimpl

import kotlinx.coroutines.CoroutineScope
import sdk.firmware.FirmwareUpdateCallback

internal fun FirmwareUpdateCallback.reportFailure(exception: Exception): suspend CoroutineScope.() -> Unit = {
    onUpdateCheckResult(Result.failure(exception))
}
