/*
 * Turns a response callback into a coroutine result by resuming the held continuation with the
 * delivered response, so it must fire only once.
 */
package sdk

import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.FileDataCheckRsp
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class FileDataCheckCallback(private val continuation: Continuation<FileDataCheckRsp>) : Callbacks.ResponseCallback<FileDataCheckRsp> {
    override fun onCallback(response: FileDataCheckRsp) {
        continuation.resume(response)
    }
}
