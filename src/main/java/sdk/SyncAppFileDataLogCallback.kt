package sdk

import com.albeto.sdk.proto.Callbacks

import sdk.util.Logger

/**
 * Logs the result of the syncAppFileData request.
 */
internal object SyncAppFileDataLogCallback : Callbacks.BoolCallback {
    /**
     * Only the sent flag is logged; a false result is neither retried nor reported.
     */
    override fun onCallback(sent: Boolean) {
        Logger.d("syncAppFileData request: $sent")
    }
}
