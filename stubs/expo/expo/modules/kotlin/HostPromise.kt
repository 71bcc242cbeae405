// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch

/**
 * The promise a host hands to a call: it settles once, with a value or a code and message.
 */
class HostPromise : Promise {
    private val settled = CountDownLatch(1)

    @Volatile
    var value: Any? = null
        private set

    @Volatile
    var code: String? = null
        private set

    @Volatile
    var message: String? = null
        private set

    val isSettled: Boolean get() = settled.count == 0L

    override fun resolve(value: Any?) {
        if (isSettled) return
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        if (isSettled) return
        this.code = code
        this.message = message
        settled.countDown()
    }

    override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}
