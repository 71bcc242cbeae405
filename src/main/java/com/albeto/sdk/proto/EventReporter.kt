/*
 * Callback taking an event name and an optional attribute map; CallbackHolder keeps one.
 */
package com.albeto.sdk.proto

interface EventReporter {
    fun report(name: String, attributes: Map<String, Any>?)
}
