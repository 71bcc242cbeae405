package sdk

import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.SyncAppFileRsp

import kotlin.coroutines.Continuation

/**
 * Resumes the waiting coroutine with the response of the syncAppFileInfo request.
 */
internal class SyncAppFileInfoResponseCallback(
    private val continuation: Continuation<SyncAppFileRsp>
) : Callbacks.ResponseCallback<SyncAppFileRsp> {
    override fun onCallback(t: SyncAppFileRsp) {
        // There is no failure path: if no response arrives, the waiting coroutine stays suspended.
        continuation.resumeWith(Result.success(t))
    }
}
