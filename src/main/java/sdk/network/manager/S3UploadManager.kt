/*
 * Uploads a local file in parts. It asks ApiService for presigned part URLs and a chunk size, PUTs
 * each slice of the file with OkHttp, and collects the returned ETags. It then posts a completion
 * request carrying those ETags, the file's MD5 and the recording metadata. uploadFile runs this as
 * a suspend call on Dispatchers.IO and throws on failure, while uploadFileAsync runs the same
 * steps on a daemon thread pool and reports through callbacks. Both paths share uploadChunksSync
 * and calculateMD5, and both need NiceBuildSdk.apiToken set beforehand; completion must come after
 * every part, since it needs all ETags.
 */
package sdk.network.manager

import android.annotation.SuppressLint

import com.albeto.sdk.internalimpl.LoggingHttpClientFactory
import com.albeto.sdk.internalimpl.createRequestBody
import com.albeto.sdk.internalimpl.getEtag
import com.albeto.sdk.internalimpl.getResponseCode
import com.albeto.sdk.internalimpl.getResponseMessage

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.Request

import sdk.NiceBuildSdk
import sdk.network.ApiService
import sdk.network.model.CompleteUploadRequest
import sdk.network.model.CompletedPart
import sdk.network.model.GeneratePresignedUrlsRequest
import sdk.network.model.PresignedPart
import sdk.network.model.S3UploadCacheData
import sdk.util.Logger

/**
 * S3 upload manager - handles presigned URLs and chunk uploads to S3
 */
class S3UploadManager(internal val apiService: ApiService) {
    
    /**
     * OkHttp client lazy initialization
     */
    internal val okHttpClient by lazy {
        // Created on first use, so constructing the manager opens no client; every chunk PUT from
        // both upload paths shares this one instance.
        LoggingHttpClientFactory.createHttpClient()
    }
    
    /**
     * 简单线程池，用于后台执行上传任务（与UI隔离）
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "S3Upload-${System.currentTimeMillis()}").apply {
            // Daemon threads keep a pending upload from holding the process open; the millisecond
            // suffix only labels the thread.
            isDaemon = true
        }
    }
    
    /**
     * Cleared after a successful uploadFile; nothing shown here assigns it a value.
     */
    internal var currentUploadCache: S3UploadCacheData? = null
    
    /**
     * Returns the server's fileId and throws if any step fails; onProgress runs on an IO thread
     * with the fraction of bytes sent so far.
     */
    suspend fun uploadFile(
        filePath: String,
        fileSize: Long,
        fileType: String,
        snType: String,
        sn: String,
        startTime: Long,
        endTime: Long,
        timezone: Int,
        zoneMins: Int,
        onProgress: (Float) -> Unit
    ): String {
        return withContext(Dispatchers.IO) {
            // Read once per upload and reused for both API calls.
            val accessToken = NiceBuildSdk.apiToken
                ?: throw IllegalStateException("SDK not initialized or API token not available")
            
            val file = File(filePath)
            // This reads the whole file once before any network call; the completion reads it
            // again for its MD5.
            Logger.d("File MD5: ${calculateMD5(file)}")
            
            // The reply supplies fileId, uploadId, chunkSize and one presigned part per chunk,
            // which drive the rest of the method.
            val presignedResponse = apiService.generatePresignedUrls(
                authorization = accessToken,
                request = GeneratePresignedUrlsRequest(
                    fileType = fileType,
                    fileSize = fileSize
                )
            )
            
            // A non-2xx reply stops the upload before any file bytes are sent.
            if (!presignedResponse.isSuccessful) {
                throw IOException("Failed to generate presigned URLs: $presignedResponse")
            }
            
            // A successful reply with no body is treated as a failure instead of reaching the
            // chunk loop.
            val presignedData = presignedResponse.body()
                ?: throw IOException("Presigned data is empty")
            
            // Parts go up one after another; an exception in any part aborts before the completion
            // request.
            val completedParts = uploadChunks(
                file,
                presignedData.parts,
                presignedData.chunkSize,
                onProgress
            )
            
            // The completion carries the parts' ETags and the MD5 of the whole file; the fileSize
            // argument is only used for the presign request.
            val completeResponse = apiService.completeUpload(
                authorization = accessToken,
                request = CompleteUploadRequest(
                    fileId = presignedData.fileId,
                    uploadId = presignedData.uploadId,
                    partList = completedParts,
                    endTime = endTime,
                    startTime = startTime,
                    duration = endTime - startTime,
                    timezone = timezone,
                    zoneMins = zoneMins,
                    fileMd5 = calculateMD5(file),
                    fileType = fileType,
                    snType = snType,
                    sn = sn
                )
            )
            
            // A failure here throws after all parts were sent, so no fileId is returned.
            if (!completeResponse.isSuccessful) {
                throw IOException("Complete upload failed: $completeResponse")
            }
            
            // Reached only after completion succeeds, so a failed upload leaves the field
            // unchanged.
            currentUploadCache = null
            presignedData.fileId
        }
    }
    
    /**
     * 异步提交文件上传任务（后台线程执行）
     * 可选回调在后台线程触发，调用方如需更新UI请自行切换到主线程。
     */
    fun uploadFileAsync(
        filePath: String,
        fileSize: Long,
        fileType: String,
        snType: String,
        sn: String,
        startTime: Long,
        endTime: Long,
        timezone: Int,
        zoneMins: Int,
        onProgress: (Float) -> Unit,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Returns at once; the task runs on a pool thread, and every result arrives through the
        // callbacks on that thread.
        executor.execute {
            runAsyncUpload(
                filePath, fileSize, fileType,
                sn, snType, startTime, endTime,
                timezone, zoneMins,
                onProgress, onSuccess, onError
            )
        }
    }
    
    /**
     * Same steps as uploadFile, but blocking: each suspend API call is wrapped in runBlocking on
     * the pool thread, and every exception, including one thrown by onSuccess, is caught and
     * handed to onError.
     */
    @SuppressLint("CheckResult")
    private fun runAsyncUpload(
        filePath: String,
        fileSize: Long,
        fileType: String,
        sn: String,
        snType: String,
        startTime: Long,
        endTime: Long,
        timezone: Int,
        zoneMins: Int,
        onProgress: (Float) -> Unit,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            val accessToken = NiceBuildSdk.apiToken
                ?: throw IllegalStateException("SDK not initialized or API token not available")
            
            // 1. 生成预签名URL
            Logger.d("Starting async file upload: $filePath")
            Logger.d("File info: size=$fileSize, type=$fileType, sn=$sn, snType=$snType")
            Logger.d("Time info: startTime=$startTime, endTime=$endTime, timezone=$timezone, zoneMins=$zoneMins")
            Logger.d("Starting to generate presigned URLs")
            
            // runBlocking parks this pool thread until the suspend call returns, so no coroutine
            // scope is needed here.
            val presignedResponse = runBlocking {
                apiService.generatePresignedUrls(
                    authorization = accessToken,
                    request = GeneratePresignedUrlsRequest(
                        fileType = fileType,
                        fileSize = fileSize
                    )
                )
            }
            
            if (!presignedResponse.isSuccessful) {
                val err = "Failed to generate presigned URLs: $presignedResponse"
                throw IOException(err)
            }
            
            val presignedData = presignedResponse.body()
                ?: throw IOException("Presigned data is empty")
            
            Logger.d("Presigned URLs generated successfully: fileId=${presignedData.fileId}, uploadId=${presignedData.uploadId}")
            Logger.d("Chunk info: count=${presignedData.parts.size}, chunkSize=${presignedData.chunkSize}")
            
            // 2. 分片上传
            Logger.d("Starting to upload file chunks")
            val file = File(filePath)
            // Called directly, since this executor thread may block on network I/O.
            val completedParts = uploadChunksSync(
                file,
                presignedData.parts,
                presignedData.chunkSize,
                onProgress
            )
            Logger.d("File chunks upload completed, total ${completedParts.size} chunks")
            
            // 3. 完成上传
            Logger.d("Starting complete upload request")
            // The MD5 is computed inside this blocking call, re-reading the whole file after all
            // parts are sent.
            val completeResponse = runBlocking {
                apiService.completeUpload(
                    authorization = accessToken,
                    request = CompleteUploadRequest(
                        fileId = presignedData.fileId,
                        uploadId = presignedData.uploadId,
                        partList = completedParts,
                        endTime = endTime,
                        startTime = startTime,
                        duration = endTime - startTime,
                        timezone = timezone,
                        zoneMins = zoneMins,
                        fileMd5 = calculateMD5(file),
                        fileType = fileType,
                        snType = snType,
                        sn = sn
                    )
                )
            }
            
            if (!completeResponse.isSuccessful) {
                val err = "Complete upload failed: $completeResponse"
                throw IOException(err)
            }
            
            Logger.d("File upload completed")
            // onSuccess sits inside the try, so if it throws, onError is also called for the same
            // upload.
            onSuccess(presignedData.fileId)
        } catch (e: Exception) {
            // Logs before reporting, so each failure reaches the log even if onError ignores it.
            Logger.e(e, "Async file upload failed")
            onError(e)
        }
    }
    
    /**
     * Only moves the blocking loop onto Dispatchers.IO, so suspend callers don't block their own
     * dispatcher.
     */
    internal suspend fun uploadChunks(
        file: File,
        parts: List<PresignedPart>,
        chunkSize: Long,
        onProgress: (Float) -> Unit
    ): List<CompletedPart> = withContext(Dispatchers.IO) {
        uploadChunksSync(file, parts, chunkSize, onProgress)
    }
    
    /**
     * Reads and PUTs each part in list order on the calling thread and returns one CompletedPart
     * per part, in that order.
     */
    @SuppressLint("UseKtx")
    fun uploadChunksSync(
        file: File,
        parts: List<PresignedPart>,
        chunkSize: Long,
        onProgress: (Float) -> Unit
    ): ArrayList<CompletedPart> {
        val completedParts = ArrayList<CompletedPart>()
        // Read once; the last chunk is clipped to this length, and progress is divided by it.
        val fileSize = file.length()
        
        Logger.d("Starting to process file chunks (sync): fileSize=$fileSize, chunkSize=$chunkSize, chunkCount=${parts.size}")
        
        var uploadedBytes = 0L
        // One channel serves every part and is closed in the finally block.
        val fileChannel = java.io.FileInputStream(file).channel
        
        try {
            parts.forEachIndexed { index, part ->
                val start = index * chunkSize
                // Offsets come from the part's list index, not its partNumber: with chunkSize
                // 5,000,000 and a 12,000,000-byte file, index 2 gives start 10,000,000, end
                // 12,000,000 and a final 2,000,000-byte chunk.
                val end = minOf(start + chunkSize, fileSize)
                val chunkSizeActual = end - start
                
                Logger.d("Starting to upload chunk ${index + 1}: start=$start, end=$end, size=$chunkSizeActual")
                
                // The whole chunk is held in memory and its length is cast to Int, so a chunk must
                // fit in an Int-sized array.
                val chunkBytes = ByteArray(chunkSizeActual.toInt())
                // Seeking before each read makes every part read from its own offset, whatever
                // earlier reads left behind.
                fileChannel.position(start)
                fileChannel.read(java.nio.ByteBuffer.wrap(chunkBytes))
                
                val requestBody = createRequestBody(chunkBytes, chunkSizeActual.toInt())
                val request = Request.Builder()
                    .url(part.presignedUrl)
                    .put(requestBody)
                    .build()
                
                // A synchronous call that blocks the current thread until the PUT finishes.
                val response = okHttpClient.newCall(request).execute()
                
                // The response is closed before throwing so its connection is released.
                if (!response.isSuccessful) {
                    val code = response.getResponseCode()
                    val err = "Upload chunk ${index + 1} failed: $code"
                    Logger.e("Chunk ${index + 1} upload failed: code=$code, message=${response.getResponseMessage()}")
                    response.close()
                    throw IOException(err)
                }
                
                // The ETag is taken before closing; the completion request needs one per part.
                val etag = response.getEtag()
                response.close()
                // A missing ETag counts as a failed part, since the completion list must hold one
                // for every part.
                if (etag == null) {
                    val err = "ETag not found in response for chunk ${index + 1}"
                    throw IOException(err)
                }
                
                // partNumber is copied as given by the presign reply and paired with this part's
                // ETag.
                completedParts.add(
                    CompletedPart(
                        partNumber = part.partNumber,
                        eTag = etag
                    )
                )
                
                uploadedBytes += chunkSizeActual
                // A cumulative fraction: in the example above, progress is about 0.417 after the
                // first part, 0.833 after the second and 1.0 after the last.
                val progress = uploadedBytes.toFloat() / fileSize
                onProgress(progress)
                
                Logger.d("Chunk ${index + 1} upload completed: eTag=$etag, progress=${(progress * 100).toInt()}%")
            }
        } finally {
            // Runs even when a part throws, so the file handle is not left open.
            fileChannel.close()
        }
        
        return completedParts
    }
    
    /**
     * Streams the file in 8 KB blocks, so memory use stays fixed whatever the file size, and
     * returns 32 lowercase hex digits.
     */
    internal fun calculateMD5(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                md.update(buffer, 0, read)
            }
        }
        // "%02x" keeps leading zeros and prints a negative byte as its unsigned value, for example
        // 0x0A becomes "0a" and -1 becomes "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
