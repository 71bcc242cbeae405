/*
 * Builds request 109 carrying the active flag, encoded as 1 when true and 0 when false after the
 * packed head; an empty head is returned alone.
 */
package com.albeto.sdk.proto

import com.torsatec.penblesdk.utils.TntBleCommUtils

class LogSwitchReq(private val active: Boolean) : BleCommand() {
    override fun getBleProtocolType(): Int = 1
    override fun getBleRequestType(): Int = 109

    override fun enPkg(): ByteArray {
        val head = packHead()
        if (head.isEmpty()) {
            return head
        }
        return byteMergeAll(head,
        TntBleCommUtils.getInstance().toBytes1(if (active) 1 else 0))
    }
}
