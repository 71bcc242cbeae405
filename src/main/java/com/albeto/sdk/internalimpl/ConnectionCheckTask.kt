/*
 * Returns a suspend coroutine block that tests whether the given device is a BleDeviceConnection.
 */
package com.albeto.sdk.internalimpl

import com.albeto.sdk.proto.BleDeviceApi
import com.albeto.sdk.proto.BleDeviceConnection
import kotlinx.coroutines.CoroutineScope

internal fun connectionCheckTask(device: BleDeviceApi): suspend CoroutineScope.() -> Unit = {
    val isConnection = device is BleDeviceConnection
}
