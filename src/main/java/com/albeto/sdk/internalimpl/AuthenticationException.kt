/*
 * IOException subtype for authentication errors, carrying a message and an optional cause.
 */
package com.albeto.sdk.internalimpl

import java.io.IOException

internal class AuthenticationException(message: String, cause: Throwable?) : IOException(
    message,
    cause
)
