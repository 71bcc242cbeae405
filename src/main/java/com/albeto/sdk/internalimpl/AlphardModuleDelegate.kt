/*
 * Prints the low byte as two hex digits, so -1 gives ff.
 */
package com.albeto.sdk.internalimpl

object AlphardModuleDelegate : Function1<Number, String> {
    override  fun invoke(byte: Number): String {
        return String.format("%02x", byte.toByte())
    }
}
