/*
 * Adapts a two-argument reconnect callback (a success flag and error text) to a one-argument
 * action, logging the outcome before passing true or false on.
 */
package com.albeto.sdk.internalimpl

import android.util.Log

/**
 * 处理设备重连结果
 *
 * @param onActionTriggered 重连结果回调，参数为设备重连是否成功
 */
class ReconnectResultHandler(val onActionTriggered: (onReconnectResult: Boolean?) -> Unit) :
    Function2<Boolean, String?, Unit> {

    /**
     * success is the reconnect outcome; error is only used in the failure log.
     */
    override fun invoke(
        success: Boolean,
        error: String?,
    ) {
        if (success) {
            Log.i("BluetoothManager", "Device reconnected successfully")
            // The action runs on the same thread that calls invoke; nothing is posted or switched
            // here.
            this@ReconnectResultHandler.onActionTriggered(true)
        } else {
            // A null error is logged as "null". The callback gets only true or false here, never
            // null.
            Log.e("BluetoothManager", "Failed to reconnect device: ${error.toString()}")
            this@ReconnectResultHandler.onActionTriggered(false)
        }
    }
}
