/*
 * Bridges a reconnect callback to a suspended coroutine: the Boolean outcome is logged and then
 * handed to the waiting continuation as its result.
 */
package com.albeto.sdk.internalimpl

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * 设备重连结果回调：记录结果并恢复等待重连的协程
 *
 * @param continuation 等待重连结果的协程
 */
class ReconnectResultCallback(val continuation: Continuation<Boolean>) :
    Function1<Boolean, Unit> {

    override fun invoke(success: Boolean) {
        if (success) {
            Log.i("FirmwareUpdateManager", "【阶段3-成功】设备重连成功")
        } else {
            Log.e("FirmwareUpdateManager", "【阶段3-失败】设备重连失败")
        }
        // Call at most once per instance, because resuming the same continuation twice throws
        // IllegalStateException.
        this@ReconnectResultCallback.continuation.resume(success)
    }
}
