package expo.modules.plaudsdk

import expo.modules.kotlin.exception.CodedException

/**
 * A rejection of one of the module's functions, with the code JavaScript sees.
 */
class AlbetoSdkException(message: String, code: String) : CodedException(code, message, null)
