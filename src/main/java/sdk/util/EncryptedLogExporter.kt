package sdk.util

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Exports encrypted logs and cleans up old log files
 */
object EncryptedLogExporter {

    /**
     * Export logs as an encrypted file
     */
    fun exportEncryptedLogs(context: Context): File? {
        return LogEncryption.exportEncryptedLogs(context)
    }

    /**
     * Clean up old log files
     * - Delete .albeto files older than 1 hour (cache)
     * - Delete files older than 7 days (albeto_sdk_logs)
     */
    fun cleanupOldFiles(context: Context) {
        // Any failure is logged and swallowed, so callers never see an exception.
        try {
            // Clean up log files older than 7 days, in the directory the SDK writes them to
            val logDir = File(context.filesDir, "albeto_sdk_logs")
            if (logDir.exists()) {
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an Int.
                val oneWeekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
                
                // listFiles() returns null on an I/O error, and then nothing is deleted.
                logDir.listFiles()?.forEach { file ->
                    if (file.lastModified() < oneWeekAgo) {
                        file.delete()
                        Log.i("EncryptedLogExporter", "Deleted old log file: ${file.name}")
                    }
                }
            }

            // Clean up old .albeto files from cache
            val oneHourAgo = System.currentTimeMillis() - (60 * 60 * 1000)
            
            // Only top-level cache files with this extension are checked. The cutoff is 60 * 60 *
            // 1000 = 3,600,000 ms.
            context.cacheDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(".albeto") && file.lastModified() < oneHourAgo) {
                    file.delete()
                    Log.i("EncryptedLogExporter", "Deleted old .albeto file: ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.e("EncryptedLogExporter", "Failed to cleanup old files", e)
        }
    }
}
