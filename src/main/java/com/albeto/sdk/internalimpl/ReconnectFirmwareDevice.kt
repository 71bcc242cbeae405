/*
 * Makes sure the firmware-update device is connected, then reports the outcome to
 * manager.onDeviceReconnected on the main thread. If AgentManager's current agent is missing or
 * not initialized, it asks BluetoothManager to reconnect by serial number and suspends until
 * ReconnectResultCallback resumes with the result. Otherwise it reports true without reconnecting.
 * Exceptions are logged and reported as false.
 */
package com.albeto.sdk.internalimpl

import android.util.Log
import com.albeto.sdk.proto.AgentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.bluetooth.BluetoothManager
import sdk.firmware.FirmwareUpdateManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 重连设备
 */
internal suspend fun reconnectFirmwareDevice(manager: FirmwareUpdateManager, sn: String) {
    try {
        val bluetoothManager = BluetoothManager.getInstance(manager.context)
        val agentManager = AgentManager.getInstance()
        val currentAgent = agentManager?.getCurrentAgent()
        // A null AgentManager instance also yields a null agent, so that case triggers
        // reconnection too.
        if (currentAgent == null || !currentAgent.isInitialized()) {
            Log.i("FirmwareUpdateManager", "【阶段3-执行】开始重连操作")
            // Suspends until ReconnectResultCallback or the null-manager branch resumes.
            val reconnected = suspendCoroutine<Boolean> { continuation ->
                // 使用提供的 SN 重连
                if (bluetoothManager != null) {
                    bluetoothManager.reconnectDevice(sn, ReconnectResultCallback(continuation))
                } else {
                    Log.e("FirmwareUpdateManager", "【阶段3-失败】蓝牙管理器未初始化")
                    // Resuming here stops the coroutine from staying suspended forever when no
                    // Bluetooth manager exists.
                    continuation.resume(false)
                }
            }
            // The result reaches the transfer on the main thread.
            withContext(Dispatchers.Main) { manager.onDeviceReconnected(reconnected) }
        } else {
            Log.i("FirmwareUpdateManager", "【阶段3-跳过】设备已连接，跳过重连")
            withContext(Dispatchers.Main) { manager.onDeviceReconnected(true) }
        }
    } catch (e: Exception) {
        Log.e("FirmwareUpdateManager", "【阶段3-异常】重连过程异常: ${e.message}", e)
        withContext(Dispatchers.Main) { manager.onDeviceReconnected(false) }
    }
}
