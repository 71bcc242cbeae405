/*
 * Renders a number's low byte as two lowercase hex digits, e.g. 255 gives "ff".
 */
package com.albeto.sdk.internalimpl

object GacruxServiceInjector : (Number) -> String {

    override fun invoke(p1: Number): String {
        val byte = p1.toByte()
        return String.format("%02x", byte)
    }
}
