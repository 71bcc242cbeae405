/*
 * Holds one process-wide optional event reporter and preference store; init and release have empty
 * bodies.
 */
package com.albeto.sdk.proto

object CallbackHolder {
    @JvmStatic var listener: EventReporter? = null
    @JvmStatic var store: PreferenceStore? = null

    @JvmStatic fun init()    {}
    @JvmStatic fun release() {}
}
