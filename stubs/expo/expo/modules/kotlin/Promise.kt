// Stand-in for Expo's module runtime (expo-modules-core), which is served only as sources for a
// Gradle/CMake Android build with a JSI core: the members this app's module calls, and a small
// host that registers modules, calls their functions and delivers their events.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

/**
 * The JavaScript promise of one function call.
 */
interface Promise {
    /**
     * Expo's interface also has a no-argument resolve() that resolves with null.
     */
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)

    fun reject(exception: CodedException) = reject(exception.code, exception.message, exception.cause)
}
