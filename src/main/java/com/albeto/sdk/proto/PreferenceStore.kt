/*
 * Key-based read interface for stored settings, kept by CallbackHolder beside the reporter.
 */
package com.albeto.sdk.proto

interface PreferenceStore {
    fun getValue(key: String): Any?

    fun getRawValue(key: String): Any?

    fun getBoolean(key: String): Boolean

    fun hasKey(key: String): Boolean
}
