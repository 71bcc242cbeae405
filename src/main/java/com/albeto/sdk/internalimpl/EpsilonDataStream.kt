/*
 * Renders a number's low byte as two uppercase hex digits, e.g. -1 gives "FF".
 */
package com.albeto.sdk.internalimpl

object EpsilonDataStream : (Number) -> String {

    override fun invoke(p1: Number): String {
        val byte = p1.toByte()
        return String.format("%02X", byte)
    }
}
