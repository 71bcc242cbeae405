package sdk

import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.SyncAppFileRsp

import kotlin.coroutines.Continuation

/**
 * Resumes the waiting coroutine with the response of the syncAppFileData request.
 */
internal class SyncAppFileDataResponseCallback(
    private val continuation: Continuation<SyncAppFileRsp>
) : Callbacks.ResponseCallback<SyncAppFileRsp> {
    override fun onCallback(t: SyncAppFileRsp) {
        // A continuation may be resumed only once, so this callback must fire at most once per
        // request.
        continuation.resumeWith(Result.success(t))
    }
}
