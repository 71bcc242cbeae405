package sdk.util

import android.util.Log
import org.slf4j.LoggerFactory
import timber.log.Timber

/**
 * Custom Timber Tree that outputs logs to SLF4J
 * 
 * IMPORTANT: Always uses "AlbetoSdk_" prefixed for logger names
 * This ensures all SDK logs are in the "AlbetoSdk" namespace for easy filtering
 */
class FileLoggingTree : Timber.Tree() {
    /**
     * A tag containing the prefix anywhere is used unchanged. Any other tag, including null, is
     * replaced by the prefix plus the caller's name, so the original tag is dropped.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Always ensure we use AlbetoSdk prefix for consistent log filtering
        val loggerName = if (tag?.contains("AlbetoSdk_") == true) {
            // Already has AlbetoSdk prefix, use as-is
            tag
        } else {
            // Extract class name from stack trace
            val actualClassName = findActualClassName() ?: "Unknown"
            "AlbetoSdk_$actualClassName"
        }

        val slf4jLogger = LoggerFactory.getLogger(loggerName)

        // Map Timber priority to SLF4J log level
        when (priority) {
            Log.ERROR, Log.ASSERT -> slf4jLogger.error(message, t)
            Log.WARN -> slf4jLogger.warn(message, t)
            Log.INFO -> slf4jLogger.info(message, t)
            Log.DEBUG -> slf4jLogger.debug(message, t)
            // Verbose messages are dropped. Priorities outside these five also produce no output.
            Log.VERBOSE -> {} // Skip verbose logs
        }
    }

    /**
     * Find the actual class name from stack trace by looking for first non-Timber caller
     */
    private fun findActualClassName(): String? {
        // Frames from Timber, this tree and the Logger wrapper are skipped, so the first remaining
        // frame is the real caller.
        return Throwable().stackTrace
            .firstOrNull { element ->
                !element.className.startsWith("timber.log.") &&
                !element.className.startsWith("sdk.util.FileLoggingTree") &&
                !element.className.startsWith("sdk.util.Logger") // Skip Logger wrapper too
            }
            ?.let { element ->
                if (element.fileName != null) {
                    // The file name is cut at the first dot, so Foo.kt becomes Foo. Nested classes
                    // therefore report their file name.
                    element.fileName.substringBefore(".")
                } else if (element.className.isNotEmpty()) {
                    // Without file info, the simple class name after the last dot is used.
                    element.className.substringAfterLast(".")
                } else "Unknown"
            }
    }
}
