package com.albeto.sdk.internalimpl

import android.util.Log

/**
 * 处理设备重连结果
 *
 * @param onActionTriggered 重连结果回调，参数为设备重连是否成功
 */
class EtaConfiguratorNode(val onActionTriggered: (onReconnectResult: Boolean?) -> Unit) :
    Function2<Boolean, String?, Unit> {

    /**
     * p1 is the reconnect outcome; p2 is only used in the failure log.
     */
    override fun invoke(
        p1: Boolean,
        p2: String?,
    ) {
        if (p1) {
            Log.i("BluetoothManager", "Device reconnected successfully")
            this@EtaConfiguratorNode.onActionTriggered(true)
        } else {
            // A null p2 is logged as "null". The callback gets only true or false here, never
            // null.
            Log.e("BluetoothManager", "Failed to reconnect device: ${p2.toString()}")
            this@EtaConfiguratorNode.onActionTriggered(false)
        }
    }
}
