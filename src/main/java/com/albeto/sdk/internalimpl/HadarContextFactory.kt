/*
 * Renders a number's low byte as two lowercase hex digits, e.g. 256 gives "00".
 */
package com.albeto.sdk.internalimpl

object HadarContextFactory : (Number) -> String {
    override fun invoke(p1: Number): String {
        val byte = p1.toByte()
        return "%02x".format(byte)
    }
}
