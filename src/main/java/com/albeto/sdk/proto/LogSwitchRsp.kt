/*
 * Response 109 whose isSuccess is true only when the value at offset 3 equals 1.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class LogSwitchRsp(val data: ByteArray?) : BaseRsp(data) {
    val isSuccess: Boolean
        get() = TntBleCommUtils.getInstance().readInt8(data, 3) == 1

    override fun getPduType(): Int {
        return 109
    }
}
