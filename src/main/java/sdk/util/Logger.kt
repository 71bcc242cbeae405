/*
 * Every method forwards to the private log function, which drops lines below the current level and
 * otherwise hands them to Timber with the optional tag and throwable. The level is one volatile
 * field, so a setLogLevel call from any thread applies to the next log call on every thread.
 */
package sdk.util

import android.util.Log
import timber.log.Timber

/**
 * The SDK's logging facade over Timber; the trees planted at the SDK's start decide where lines go
 * (LogcatTree to logcat, FileLoggingTree to the SLF4J log files). Lines below the set
 * level are dropped.
 */
object Logger {
    /**
     * Starts at VERBOSE, the lowest Android priority, so nothing is dropped until setLogLevel
     * raises the level.
     */
    @Volatile
    private var level = Log.VERBOSE

    @JvmStatic
    fun setLogLevel(level: Int) {
        this.level = level
    }

    @JvmStatic
    fun d(message: String) = log(Log.DEBUG, null, null, message)

    @JvmStatic
    fun d(tag: String, message: String) = log(Log.DEBUG, tag, null, message)

    @JvmStatic
    fun i(message: String) = log(Log.INFO, null, null, message)

    @JvmStatic
    fun i(tag: String, message: String) = log(Log.INFO, tag, null, message)

    @JvmStatic
    fun v(tag: String, message: String) = log(Log.VERBOSE, tag, null, message)

    @JvmStatic
    fun w(message: String) = log(Log.WARN, null, null, message)

    @JvmStatic
    fun w(tag: String, message: String) = log(Log.WARN, tag, null, message)

    @JvmStatic
    fun w(t: Throwable?, message: String) = log(Log.WARN, null, t, message)

    @JvmStatic
    fun e(message: String) = log(Log.ERROR, null, null, message)

    @JvmStatic
    fun e(tag: String, message: String) = log(Log.ERROR, tag, null, message)

    @JvmStatic
    fun e(tag: String, message: String, t: Throwable?) = log(Log.ERROR, tag, t, message)

    @JvmStatic
    fun e(tag: String, t: Throwable?, message: String) = log(Log.ERROR, tag, t, message)

    @JvmStatic
    fun e(t: Throwable?, message: String) = log(Log.ERROR, null, t, message)

    /**
     * Formats only when arguments are given, so a message containing "%" with no args is logged
     * unchanged. For example, ("T", "%d ms", 5) logs "5 ms".
     */
    @JvmStatic
    fun e(tag: String, message: String, vararg args: Any?) =
        log(Log.ERROR, tag, null, if (args.isEmpty()) message else String.format(message, *args))

    private fun log(priority: Int, tag: String?, t: Throwable?, message: String) {
        if (priority < level) {
            return
        }
        if (tag != null) {
            // Timber.tag applies only to the next log call on this thread, which is why it is set
            // immediately before Timber.log.
            Timber.tag(tag)
        }
        Timber.log(priority, t, message)
    }
}
