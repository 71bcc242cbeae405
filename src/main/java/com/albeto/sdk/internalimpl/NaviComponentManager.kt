/*
 * Stores a callback with a fixed float, passing that float whenever execute runs.
 */
package com.albeto.sdk.internalimpl

internal class NaviComponentManager (private val callback: (Float) -> Unit, private val value: Float) {
    fun execute() {
        callback(value)
    }

}
