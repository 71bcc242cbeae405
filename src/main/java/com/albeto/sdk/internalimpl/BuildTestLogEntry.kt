package com.albeto.sdk.internalimpl

/**
 * Debug helper that builds test log entries
 */
internal fun buildTestLogEntry(id: Long): (Int) -> String = { index ->
    "[${id}] INFO SampleSdk_Test: Test log entry $index - ensuring we have content to encrypt"
}
