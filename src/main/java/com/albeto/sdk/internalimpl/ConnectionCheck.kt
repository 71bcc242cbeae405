/*
 * Private extension that checks whether a BleDeviceApi is a BleDeviceConnection.
 */
package com.albeto.sdk.internalimpl

import com.albeto.sdk.proto.BleDeviceApi
import com.albeto.sdk.proto.BleDeviceConnection

private fun BleDeviceApi.checkConnection() {
    if (this is BleDeviceConnection) {
    }
}
