package com.albeto.sdk.internalimpl

/**
 * Failure outcome of an operation; the message may be null.
 */
internal data class Error(val code: Int, val message: String?) : OperationResult()
