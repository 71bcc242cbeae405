/*
 * Uploads a file to a list of presigned URLs, one HTTP PUT per part, in list order. Each part's
 * byte range is derived from its index and chunkSize and read through one file channel, which is
 * closed in the finally block even when an upload throws. A non-success response or a missing ETag
 * throws IOException, which stops the loop. After each part, the overall fraction uploaded is
 * passed to the callback on the Main dispatcher, and the collected CompletedPart list is returned.
 */
package com.albeto.sdk.internalimpl

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import sdk.network.manager.S3UploadManager
import sdk.network.model.CompletedPart
import sdk.network.model.PresignedPart
import sdk.util.Logger

/**
 * Chunk upload handler
 *
 * Responsible for handling the upload process of files by chunks
 */
class ChunkUploader(
    private val uploadManager: S3UploadManager,
    private val file: File,
    private val parts: List<PresignedPart>,
    private val chunkSize: Long,
    private val progressCallback: (Float) -> Unit
) {
    /**
     * Upload file chunks
     *
     * @return List<CompletedPart> CompletedPart list of uploaded chunks
     */
    suspend fun upload(): List<CompletedPart> {
        val completedParts = mutableListOf<CompletedPart>()

        var uploadedBytes = 0L
        val fileSize = file.length()

        Logger.d("Starting to process file chunks: fileSize=$fileSize, chunkSize=$chunkSize, chunkCount=${parts.size}")

        val fileChannel = file.inputStream().channel
        try {
            for ((index, part) in parts.withIndex()) {
                val partNumber = index + 1
                val start = index * chunkSize
                // With fileSize=25 and chunkSize=10, three parts cover 0-10, 10-20 and 20-25, so
                // the last length is 5.
                val end = minOf(start + chunkSize, fileSize)
                val length = end - start
                Logger.d("Starting to upload chunk $partNumber: start=$start, end=$end, size=$length")

                // Read chunk into memory
                val chunkBuffer = ByteArray(length.toInt())
                // Each part seeks its own offset rather than relying on where the previous read
                // left the channel.
                fileChannel.position(start)
                fileChannel.read(ByteBuffer.wrap(chunkBuffer))

                // Build upload request
                val requestBody = createRequestBody(chunkBuffer, length.toInt())
                val request = Request.Builder()
                    .url(part.presignedUrl)
                    .put(requestBody)
                    .build()

                // Execute upload
                val response = uploadManager.okHttpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    val code = response.getResponseCode()
                    val message = response.getResponseMessage()
                    Logger.e("Chunk $partNumber upload failed: code=$code, message=$message")
                    // The response is closed before throwing so its connection is released.
                    response.close()
                    throw IOException("Upload chunk $partNumber failed: $code")
                }

                // Get ETag and record CompletedPart
                val etag = response.getEtag().also { response.close() }
                    ?: throw IOException("ETag not found in response for chunk $partNumber")
                // Records the presigned part's own partNumber; the local index-based partNumber
                // only feeds the log messages.
                completedParts.add(CompletedPart(part.partNumber, etag))

                // Update progress
                uploadedBytes += length
                // The fraction runs from 0 to 1; in the example above, after part 2 it is 20/25 =
                // 0.8, logged as 80%.
                val progress = uploadedBytes.toFloat() / fileSize
                val percentage = (progress * 100).toInt()
                Logger.d("Upload progress: $percentage%")

                // Callback progress on main thread
                withContext(Dispatchers.Main) {
                    // withContext suspends until the callback returns, so the next part waits for
                    // it.
                    progressCallback(progress)
                }
            }
        } finally {
            fileChannel.close()
        }

        Logger.d("All chunks upload completed, total ${completedParts.size} chunks")
        return completedParts
    }
}
