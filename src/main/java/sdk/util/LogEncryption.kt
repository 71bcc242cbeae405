/*
 * Collects the app's log files, bundles them with an info entry into a ZIP in the cache directory,
 * and encrypts that ZIP with ChaCha20 into a .albeto file that the caller receives.
 * exportEncryptedLogs runs the steps in order: findLogFiles gathers and deduplicates the inputs,
 * zipLogFiles writes the temporary archive, encryptFile streams it through the cipher, and the
 * archive is then deleted. Every step works on files in the app's private storage through the
 * Context passed in. Any exception along the way is logged and becomes a null result. The only
 * shared state is the fixed 12-byte nonce used for every encryption.
 */
package sdk.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

object LogEncryption {
    
    /**
     * Passed to every cipher init; its 12-byte length is the IV size ChaCha7539Engine accepts, and
     * any other length would make cipher.init throw.
     */
    private val NONCE = ByteArray(12) { 1 } // 12-byte nonce filled with 0x01
    
    /**
     * Export encrypted logs as a .albeto file
     */
    fun exportEncryptedLogs(context: Context): File? {
        // Returns the .albeto file in cacheDir on success, or null when no log files exist or any
        // step throws, so callers only need a null check. findLogFiles creates a test log when
        // nothing is found, so the empty branch is reached only if that creation also fails.
        try {
            Log.d("LogEncryption", "🚀 Starting encrypted log export...")
            
            // Find all log files
            val logFiles = findLogFiles(context)
            if (logFiles.isEmpty()) {
                Log.w("LogEncryption", "No log files found to export")
                return null
            }
            
            Log.d("LogEncryption", "📁 Found ${logFiles.size} log files to encrypt")
            
            // Bundle log files into a ZIP
            val zipFile = zipLogFiles(logFiles, context)
            Log.d("LogEncryption", "📦 ZIP file created: ${zipFile.name}, size: ${zipFile.length()} bytes")
            
            // Encrypt the ZIP with ChaCha20
            val encryptedFile = encryptFile(zipFile, context)
            
            // Runs only after encryptFile has returned, because encryption reads the ZIP from
            // disk; the encrypted file itself is left for the caller to handle.
            zipFile.delete() // Remove temporary ZIP file
            Log.d("LogEncryption", "✅ Encryption completed: ${encryptedFile.name}")
            
            return encryptedFile
            
        } catch (e: Exception) {
            Log.e("LogEncryption", "❌ Failed to export encrypted logs", e)
            return null
        }
    }
    
    /**
     * Find all log files in the application
     */
    private fun findLogFiles(context: Context): List<File> {
        // Candidates from several directories go into one list; repeats are allowed here and
        // removed at the end by absolute path.
        val logFiles = mutableListOf<File>()
        
        Log.d("LogEncryption", "🔍 Starting log file search...")
        
        // Look in data/logs directory
        val dataLogsDir = File(context.filesDir, "logs")
        Log.d("LogEncryption", "🔍 Checking data logs dir: ${dataLogsDir.absolutePath}")
        if (dataLogsDir.exists() && dataLogsDir.isDirectory) {
            // A file qualifies if its name ends in .log or contains albeto_sdk anywhere, e.g.
            // albeto_sdk_state.txt; the isFile test means subdirectories are skipped, not
            // searched.
            val files = dataLogsDir.listFiles { file -> 
                file.isFile && (file.name.endsWith(".log") || file.name.contains("albeto_sdk"))
            }
            files?.let { 
                Log.d("LogEncryption", "📁 Found ${it.size} files in data/logs: ${it.map { f -> f.name }}")
                logFiles.addAll(it) 
            }
        } else {
            Log.d("LogEncryption", "📁 Data logs directory does not exist")
        }
        
        // Look in the app's files directory
        Log.d("LogEncryption", "🔍 Checking app files dir: ${context.filesDir.absolutePath}")
        // listFiles returns null when the directory can't be read, and the ?.let then skips this
        // location instead of failing.
        context.filesDir.listFiles { file -> 
            file.isFile && (file.name.endsWith(".log") || file.name.contains("albeto_sdk"))
        }?.let { 
            Log.d("LogEncryption", "📁 Found ${it.size} files in app root: ${it.map { f -> f.name }}")
            logFiles.addAll(it) 
        }
        
        // Look in the cache directory
        Log.d("LogEncryption", "🔍 Checking cache dir: ${context.cacheDir.absolutePath}")
        context.cacheDir.listFiles { file ->
            file.isFile && (file.name.endsWith(".log") || file.name.contains("albeto_sdk"))
        }?.let { 
            Log.d("LogEncryption", "📁 Found ${it.size} files in cache: ${it.map { f -> f.name }}")
            logFiles.addAll(it) 
        }
        
        // Look in the internal albeto_sdk_logs directory
        try {
            // Wrapped in try so that a failure here only logs and the search continues with what
            // was already found.
            val logDir = File(context.filesDir, "albeto_sdk_logs")
            if (logDir.exists()) {
                Log.d("LogEncryption", "🔍 Checking internal albeto_sdk_logs dir: ${logDir.absolutePath}")
                logDir.listFiles { file ->
                    file.isFile && (file.name.endsWith(".log") || file.name.contains("albeto_sdk"))
                }?.let { 
                    Log.d("LogEncryption", "📁 Found ${it.size} files in internal albeto_sdk_logs: ${it.map { f -> f.name }}")
                    logFiles.addAll(it) 
                }
            } else {
                Log.d("LogEncryption", "📁 Internal albeto_sdk_logs directory does not exist: ${logDir.absolutePath}")
            }
        } catch (e: Exception) {
            Log.d("LogEncryption", "⚠️ Cannot access internal albeto_sdk_logs: ${e.message}")
        }
        
        // Look in the internal logs directory
        try {
            // This is the same filesDir/logs directory as the first check, so its files enter the
            // list twice; the distinctBy step below drops the repeats.
            val logsDirectPath = File(context.filesDir, "logs")
            if (logsDirectPath.exists()) {
                Log.d("LogEncryption", "🔍 Checking internal/logs dir: ${logsDirectPath.absolutePath}")
                logsDirectPath.listFiles { file ->
                    file.isFile && (file.name.endsWith(".log") || file.name.contains("albeto_sdk"))
                }?.let { 
                    Log.d("LogEncryption", "📁 Found ${it.size} files in internal/logs: ${it.map { f -> f.name }}")
                    logFiles.addAll(it) 
                }
            }
        } catch (e: Exception) {
            Log.d("LogEncryption", "⚠️ Cannot access internal/logs: ${e.message}")
        }
        
        // If nothing found, create a test log file
        if (logFiles.isEmpty()) {
            // When every location is empty, a sample log is written into filesDir/albeto_sdk_logs
            // so the export still has something to archive; its name contains albeto_sdk, so later
            // scans find it and no further test file is made.
            Log.w("LogEncryption", "❌ No log files found, creating test log...")
            var testLogFile: File? = null
            try {
                val logDir = File(context.filesDir, "albeto_sdk_logs")
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }
                
                val timestamp = System.currentTimeMillis()
                val fileName = "albeto_sdk_test_${timestamp}.log"
                val outputFile = File(logDir, fileName)
                
                // trimMargin strips leading whitespace and the | on each template line; the joined
                // entries after the first start without a | and pass through unchanged, giving ten
                // lines Test log entry 1 to Test log entry 10.
                val testContent = """
                    |=== $fileName ===
                    |
                    |=== Albeto SDK Test Log ===
                    |Timestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(Date())}
                    |Device: ${Build.MODEL}
                    |Android Version: ${Build.VERSION.RELEASE}
                    |App Package: ${context.packageName}
                    |
                    |This is a test log file created for encryption testing.
                    |SDK Version: 1.0.0
                    |Log Level: INFO
                    |
                    |${(1..10).joinToString("\n") { "Test log entry $it - $timestamp" }}
                    |
                    |=== End of Test Log ===
                """.trimMargin()
                
                outputFile.writeText(testContent)
                Log.d("LogEncryption", "📝 Created test log file: ${outputFile.absolutePath} (${outputFile.length()} bytes)")
                testLogFile = outputFile
            } catch (e: Exception) {
                Log.e("LogEncryption", "❌ Failed to create test log file", e)
            }
            // The test file is added only if writing succeeded, so a failed write leaves the list
            // empty and exportEncryptedLogs returns null.
            if (testLogFile != null) {
                logFiles.add(testLogFile)
                Log.d("LogEncryption", "✅ Created test log file: ${testLogFile.name}")
            }
        }
        
        // Keeps the first occurrence of each absolute path, then orders files oldest first by
        // modification time; this order becomes the order of entries in the ZIP.
        val distinctFiles = logFiles.distinctBy { it.absolutePath }.sortedBy { it.lastModified() }
        Log.d("LogEncryption", "📊 Total unique log files found: ${distinctFiles.size}")
        distinctFiles.forEach { file ->
            Log.d("LogEncryption", "📄 - ${file.name} (${file.length()} bytes, modified: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(file.lastModified()))})")
        }
        
        return distinctFiles
    }
    
    /**
     * Compress log files into a single ZIP file
     */
    private fun zipLogFiles(files: List<File>, context: Context): File {
        val timestamp = System.currentTimeMillis()
        // The archive goes to cacheDir under a millisecond-stamped name and is deleted by
        // exportEncryptedLogs once it has been encrypted.
        val zipFile = File(context.cacheDir, "temp_logs_$timestamp.zip")
        
        // use closes the stream, which writes the archive's central directory, before the file is
        // returned; returning from inside the block would hand back an unfinished ZIP.
        ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
            files.forEach { file ->
                val zipEntry = ZipEntry(file.name)
                // Entries use only the bare file name, so directory structure is not kept in the
                // archive.
                zipOut.putNextEntry(zipEntry)
                
                FileInputStream(file).use { fileIn ->
                    fileIn.copyTo(zipOut)
                }
                
                zipOut.closeEntry()
            }
            
            // Append a summary file with SDK info
            val sdkInfo = """
                |=== Albeto SDK Log Export ===
                |Export Time: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(java.util.Date())}
                |SDK Version: 1.0.0
                |App Package: ${context.packageName}
                |Device Model: ${android.os.Build.MODEL}
                |Android Version: ${android.os.Build.VERSION.RELEASE}
                |Encryption: ChaCha20
                |Format: .albeto
                |===============================
            """.trimMargin()
            
            // Added last, after all log entries; toByteArray encodes the text as UTF-8.
            zipOut.putNextEntry(ZipEntry("sdk_info.txt"))
            zipOut.write(sdkInfo.toByteArray())
            zipOut.closeEntry()
        }
        
        return zipFile
    }
    
    /**
     * Encrypt a file using ChaCha20 with block processing
     */
    private fun encryptFile(inputFile: File, context: Context): File {
        // The output name carries its own millisecond timestamp, separate from the ZIP's.
        val outputFile = File(context.cacheDir, "log_${System.currentTimeMillis()}.albeto")
        
        val keyBytes = "LOG_CHACHA20_KEY_PLACEHOLDER_32B".toByteArray(Charsets.UTF_8)
        // The key must encode to exactly 32 bytes in UTF-8, the ChaCha20 key size; any other
        // length throws here, and exportEncryptedLogs turns that into null.
        if (keyBytes.size != 32) {
            throw IllegalArgumentException("ChaCha20 key must be 32 bytes, got ${keyBytes.size}")
        }
        
        Log.d("LogEncryption", "🔑 Key bytes (${keyBytes.size})")
        Log.d("LogEncryption", "🔑 Nonce (${NONCE.size}): ${NONCE.joinToString("") { "%02x".format(it) }}")
        
        val blockSize = 8192 // 8KB per block
        Log.d("LogEncryption", "📊 Block size: $blockSize bytes")
        
        // ChaCha7539Engine is the ChaCha20 variant with a 96-bit nonce; as a stream cipher it adds
        // no padding, so the output length always equals the input length.
        val cipher = ChaCha7539Engine()
        val params = ParametersWithIV(
            KeyParameter(keyBytes),
            NONCE
        )
        // true selects encryption; because ChaCha20 XORs data with a keystream, a reader set up
        // with the same key and nonce gets the ZIP back by running the same operation.
        cipher.init(true, params)
        
        // The whole ZIP is loaded here only for the size log and the header comparison at the end;
        // the loop below reads the file again as a stream.
        val inputBytes = inputFile.readBytes()
        Log.d("LogEncryption", "📊 ZIP file size: ${inputBytes.size} bytes")
        Log.d("LogEncryption", "🔍 ZIP header: ${inputBytes.take(16).joinToString(" ") { "%02x".format(it) }}")
        
        FileInputStream(inputFile).use { input ->
            FileOutputStream(outputFile).use { output ->
                val buffer = ByteArray(blockSize)
                val encryptedBuffer = ByteArray(blockSize)
                var blockIndex = 0
                var headerLogged = false
                
                var bytesRead: Int
                // read may return fewer than blockSize bytes, and only bytesRead bytes are
                // processed and written; e.g. a 20,000-byte ZIP reads as 8192, 8192 and 3616
                // bytes, giving 3 blocks and a 20,000-byte output.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    // One keystream runs across all blocks, so no two blocks share key bytes
                    cipher.processBytes(buffer, 0, bytesRead, encryptedBuffer, 0)
                    
                    output.write(encryptedBuffer, 0, bytesRead)
                    
                    if (!headerLogged) {
                        Log.d("LogEncryption", "🔒 First block encrypted header: ${encryptedBuffer.take(16).joinToString(" ") { "%02x".format(it) }}")
                        headerLogged = true
                    }
                    
                    blockIndex++
                }
                Log.d("LogEncryption", "🔄 Processed $blockIndex blocks")
            }
        }
        
        Log.d("LogEncryption", "📊 Encrypted file size: ${outputFile.length()} bytes")
        
        // Verify that the encrypted header differs from the original
        val originalSample = inputBytes.take(16)
        // Compares the first 16 bytes of the ZIP and of the ciphertext as lists; identical samples
        // only produce an error log, and the file is returned either way.
        val encryptedSample = outputFile.readBytes().take(16)
        val isDifferent = originalSample != encryptedSample
        if (!isDifferent) {
            Log.e("LogEncryption", "❌ Error: Encryption failed - data identical to original")
        } else {
            Log.d("LogEncryption", "✅ Encryption successful - data properly encrypted")
        }
        
        return outputFile
    }

}
