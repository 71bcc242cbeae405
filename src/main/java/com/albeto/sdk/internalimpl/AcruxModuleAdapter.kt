/*
 * Formats only the low eight bits as hex, so 300 gives 2c.
 */
package com.albeto.sdk.internalimpl

object AcruxModuleAdapter : Function1<Number, String> {
    override fun invoke(byte: Number): String {
        return String.format("%02x", byte.toByte())
    }
}
