// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.kotlin.exception

/**
 * An error with a code that reaches JavaScript as the rejection's code.
 */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
