/*
 * Shared stateless callback that only logs whether a fileDataCheck request succeeded.
 */
package sdk

import com.albeto.sdk.proto.Callbacks
import sdk.util.Logger

internal object FileDataCheckLogCallback : Callbacks.BoolCallback {
    override fun onCallback(success: Boolean) {
        Logger.d("fileDataCheck request: $success")
    }
}
