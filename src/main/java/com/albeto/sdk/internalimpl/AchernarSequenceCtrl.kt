/*
 * Turns a number's low byte into two lowercase hex digits.
 */
package com.albeto.sdk.internalimpl

object AchernarSequenceCtrl : Function1<Number, String> {
    override fun invoke(byte: Number): String {
        return String.format("%02x", byte.toByte())
    }
}
