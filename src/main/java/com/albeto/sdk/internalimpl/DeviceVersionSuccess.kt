/*
 * Success case of DeviceVersionResult, carrying a DeviceVersionResponse that may be null.
 */
package com.albeto.sdk.internalimpl

import sdk.network.model.DeviceVersionResponse

/** 成功结果，携带返回的数据 */
data class DeviceVersionSuccess(val data: DeviceVersionResponse?) : DeviceVersionResult() {
    /**
     * Prints as "Success(...)" rather than the class name.
     */
    override fun toString(): String = "Success(data=$data)"
}
