/*
 * Checks whether the agent manager's current agent is a BLE device connection.
 */
package com.albeto.sdk.internalimpl

import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.BleDeviceConnection

internal class PolarisEventBus {
    suspend fun execute() {
        val agentManager = AgentManager.getInstance()
        // A null manager or null current agent makes this false.
        val isBleConnection = agentManager?.currentAgent is BleDeviceConnection
    }
}
