/*
 * Renders a number's low byte as two lowercase hex digits, e.g. 10 gives "0a".
 */
package com.albeto.sdk.internalimpl

object GeminiLogicRouter : Function1<Number, String> {

    override fun invoke(p1: Number): String {
        val byte = p1.toByte()
        return "%02x".format(byte)
    }
}
