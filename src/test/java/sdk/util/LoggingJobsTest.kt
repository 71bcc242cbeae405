/*
 * Runs Robolectric tests of the SDK's logging: level filtering for the file log and for BLE output
 * to logcat, the encrypted ZIP export and its contents, a null export when the log folder cannot
 * be used, and age-based cleanup of logs and exports. Tests that need the SDK call started()
 * first. stop() runs after every test and puts both levels back to VERBOSE, then destroys the
 * AgentManager instance, so each test begins from the same state.
 */
package sdk.util

import android.util.Log
import com.albeto.sdk.proto.BleLogger
import java.io.File
import java.util.zip.ZipInputStream
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import sdk.AlbetoDeviceAgent
import sdk.NiceBuildSdk

@RunWith(RobolectricTestRunner::class)
class LoggingJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path is rebuilt from filesDir and the SDK's log folder every time it is
     * read.
     */
    private val logFile get() = File(app.filesDir, "${NiceBuildSdk.LOG_DIR}/albeto_sdk.log")

    @After
    fun stop() {
        Logger.setLogLevel(Log.VERBOSE)
        AlbetoDeviceAgent.setBleLogLevel(Log.VERBOSE)
        // getInstance() is nullable, so tests that never call started() pass through here without
        // error.
        com.albeto.sdk.proto.AgentManager.getInstance()?.destroy()
    }

    private fun started() = AlbetoDeviceAgent.initSDK(app, "user-access-token", "127.0.0.1:9")

    @Test
    fun linesAtOrAboveTheSetLevelReachTheLogFile() {
        started()
        // With WARN set, Logger.i lines are dropped and Logger.w lines are kept; both the file
        // check and the logcat checks below depend on this.
        Logger.setLogLevel(Log.WARN)
        Logger.i("LoggingJobsTest", "quiet line")
        Logger.w("LoggingJobsTest", "loud line")
        AlbetoDeviceAgent.setBleLogLevel(Log.WARN)
        BleLogger.info("LoggingJobsTest", "quiet ble line")
        BleLogger.warn("LoggingJobsTest", "loud ble line")

        // The file is read right after logging, so the test expects each line to be on disk by the
        // time the logging call returns.
        val text = logFile.readText()
        // The exact format is checked: the level padded with two spaces, then the tag with its
        // AlbetoSdk_ prefix.
        assertTrue(text.contains("WARN  AlbetoSdk_LoggingJobsTest: loud line"))
        assertFalse(text.contains("quiet line"))
        // BLE lines are checked in the logcat that Robolectric captures, not in the log file.
        val ble = ShadowLog.getLogs().map { it.msg }
        assertTrue("loud ble line" in ble)
        assertFalse("quiet ble line" in ble)
        // Logcat's tag names the caller, not a logging class.
        assertEquals("AlbetoSdk_LoggingJobsTest", ShadowLog.getLogs().single { it.msg == "loud line" }.tag)
    }

    @Test
    fun theExportIsAnEncryptedZipOfTheLogFiles() {
        started()
        Logger.i("LoggingJobsTest", "exported line")
        // Lines that barely compress, so the ZIP spans several of the cipher's 8 KiB blocks.
        val random = java.util.Random(7)
        // The seed of 7 makes the noise identical on every run.
        repeat(1000) { Logger.i("LoggingJobsTest", "noise ${random.nextLong()} ${random.nextLong()}") }
        val export = EncryptedLogExporter.exportEncryptedLogs(app)!!
        // More than 16384 bytes, so the single-stream decryption below has to run across at least
        // two 8 KiB blocks.
        assertTrue(export.length() > 2 * 8192)

        // LogEncryption's cipher: one ChaCha20 (RFC 7539) stream over the whole file.
        val params = ParametersWithIV(KeyParameter("LOG_CHACHA20_KEY_PLACEHOLDER_32B".toByteArray()), ByteArray(12) { 1 })
        // init(false, …) decrypts. A stream cipher keeps the length, so one processBytes call over
        // the whole export gives back the ZIP at the same size.
        val engine = ChaCha7539Engine().apply { init(false, params) }
        val zip = export.readBytes().let { bytes -> ByteArray(bytes.size).also { engine.processBytes(bytes, 0, bytes.size, it, 0) } }
        val entries = mutableMapOf<String, String>()
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.forEach { entries[it.name] = input.readBytes().decodeToString() }
        }
        assertTrue(entries.getValue("albeto_sdk.log").contains("exported line"))
        // Exactly 1000 matches shows that no noise line was lost or duplicated on the way into the
        // export.
        assertEquals(1000, Regex("noise ").findAll(entries.getValue("albeto_sdk.log")).count())
        assertTrue("sdk_info.txt" in entries)
    }

    @Test
    fun withNoLogFilesTheExportIsNull() {
        // Not even the test log LogEncryption makes when it finds none can be written.
        java.nio.file.Files.createSymbolicLink(File(app.filesDir, NiceBuildSdk.LOG_DIR).toPath(), File("/nonexistent/logs").toPath())
        assertNull(EncryptedLogExporter.exportEncryptedLogs(app))
    }

    @Test
    fun cleanupRemovesLogsAndExportsPastTheirAge() {
        val logs = File(app.filesDir, NiceBuildSdk.LOG_DIR).apply { mkdirs() }
        // Milliseconds in one day: 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        // Eight days old; the assertion below expects cleanupOldFiles to delete it.
        val oldLog = File(logs, "old.log").apply { writeText("old"); setLastModified(now - 8 * day) }
        val newLog = File(logs, "new.log").apply { writeText("new") }
        // An export two hours old, also expected to be deleted, so exports are kept for much less
        // time than logs.
        val oldExport = File(app.cacheDir, "log_1.albeto").apply { writeText("x"); setLastModified(now - 2 * 60 * 60 * 1000) }
        val newExport = File(app.cacheDir, "log_2.albeto").apply { writeText("x") }

        EncryptedLogExporter.cleanupOldFiles(app)
        // The order matches the list: the old log and the old export are gone, and the fresh ones
        // remain.
        assertEquals(listOf(false, true, false, true), listOf(oldLog, newLog, oldExport, newExport).map { it.exists() })
    }
}
