package sdk

import com.albeto.sdk.proto.Callbacks
import com.albeto.sdk.proto.SyncRecFileDelRsp

import kotlin.coroutines.Continuation

/**
 * Resumes the waiting coroutine with the response of the syncAppFileData request.
 */
internal class SyncAppFileDataResponseCallback(
    private val continuation: Continuation<SyncRecFileDelRsp>
) : Callbacks.ResponseCallback<SyncRecFileDelRsp> {
    override fun onCallback(t: SyncRecFileDelRsp) {
        // A continuation may be resumed only once, so this callback must fire at most once per
        // request.
        continuation.resumeWith(Result.success(t))
    }
}
