/*
 * Formats a number's low byte as two lowercase hex digits; 255 gives ff.
 */
package com.albeto.sdk.internalimpl

internal val byteToHex: (Number) -> String = { "%02x".format(it.toByte()) }
