/*
 * Formats one byte as two lowercase hex digits, treating negatives as unsigned: -1 gives "ff".
 */
package com.albeto.sdk.internalimpl

internal object NuLogicContainer : Function1<Byte, String> {
    override fun invoke(it: Byte) = java.lang.String.format("%02x", it)
}
