/*
 * Downloads a firmware image over HTTP GET into the given file, reporting progress through
 * onProgress, and checks the file's MD5 with the manager's calculateMD5 when an expected hash is
 * given. Every outcome, including exceptions, comes back as a FirmwareDownloadResult instead of
 * being thrown. download blocks the calling thread for the whole transfer, so it must not run on
 * Android's main thread.
 */
package com.albeto.sdk.internalimpl

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import sdk.firmware.FirmwareDownloadResult
import sdk.firmware.FirmwareUpdateManager

internal class FirmwareDownloader(private val manager: FirmwareUpdateManager, private val url: String, private val file: File, private val expectedMd5: String?, private val onProgress: (Int, String) -> Unit) {
    fun download(): FirmwareDownloadResult {
        try {
            val urlObj = URL(url)
            val connection = urlObj.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are 30 seconds; a read that stalls longer throws and ends in the catch
            // block.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000

            connection.connect()

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // contentLength is -1 when the server sends no length, and then no progress is
                // reported at all.
                val fileLength = connection.contentLength
                val inputStream = connection.inputStream
                val outputStream = FileOutputStream(file)
                val data = ByteArray(8192)
                var total: Long = 0
                var count: Int
                var lastProgress = 0

                while (inputStream.read(data).also { count = it } != -1) {
                    total += count
                    outputStream.write(data, 0, count)

                    if (fileLength > 0) {
                        // 每前进 10% 或下载完成时回调一次进度
                        val progress = ((total * 100) / fileLength).toInt()
                        // For example, with fileLength 100000 a total of 15000 gives 15, which
                        // fires and becomes lastProgress; the next report needs 25 or more, or
                        // exactly 100.
                        if (progress - lastProgress >= 10 || progress == 100) {
                            onProgress(progress, "Downloaded ${total / 1024}KB / ${fileLength / 1024}KB")
                            lastProgress = progress
                        }
                    }
                }

                outputStream.close()
                inputStream.close()
                connection.disconnect()

                val actualMd5 = manager.calculateMD5(file)

                // A null or empty expectedMd5 skips the check, and the comparison ignores letter
                // case.
                if (!expectedMd5.isNullOrEmpty() && !actualMd5.equals(expectedMd5, ignoreCase = true)) {
                    Log.e("FirmwareUpdateManager", "【阶段1-MD5错误】期望: $expectedMd5, 实际: $actualMd5")
                    file.delete()
                    return FirmwareDownloadResult(false, null, "File integrity check failed")
                }

                return FirmwareDownloadResult(true, file, null, true)
            } else {
                return FirmwareDownloadResult(false, null, "Download failed: HTTP ${connection.responseCode}")
            }
        } catch (e: Exception) {
            Log.e("FirmwareUpdateManager", "【阶段1-异常】下载异常: ${e.message}", e)
            if (file.exists()) {
                file.delete()
            }
            return FirmwareDownloadResult(false, null, e.message ?: "Download failed")
        }
    }
}
