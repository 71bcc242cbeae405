package com.albeto.sdk.internalimpl

import java.io.IOException

/**
 * A downloaded file could not be stored: its directory or file could not be created or written.
 */
class DownloadStorageException(message: String, cause: Throwable?) : IOException(message, cause)
