/*
 * Uploads a local file in three steps against the API service held by S3UploadManager. It requests
 * presigned chunk URLs for the file type and size, uploads the chunks through uploadChunks, then
 * sends a completion request with the chunk results, the file's MD5 and the recording times. Each
 * step needs the previous step's output, so the order is fixed, and the SDK's apiToken authorises
 * both API calls. On success it returns the file ID from the presign step and clears the manager's
 * upload cache.
 */
package com.albeto.sdk.internalimpl

import java.io.File
import java.io.IOException

import sdk.NiceBuildSdk
import sdk.network.manager.S3UploadManager
import sdk.network.model.CompleteUploadRequest
import sdk.network.model.GeneratePresignedUrlsRequest
import sdk.util.Logger

 /**
  * fileSize and fileType are sent to the server as given; they are not read from the file at
  * filePath.
  */
 suspend  fun uploadFile(
    filePath: String,
    fileSize: Long,
    fileType: String,
    sn: String,
    snType: String,
    startTime: Long,
    endTime: Long,
    timezone: Int,
    zoneMins: Int,
    uploadManager: S3UploadManager,
    onProgress: ((Int) -> Unit)?
): String {
    // Every failure, including the missing token, is logged once here and then rethrown unchanged
    // to the caller.
    return try {
        // Get apiToken
        val apiToken = NiceBuildSdk.apiToken
            ?: throw IllegalStateException("SDK not initialized or API token not available")

        Logger.d("Starting file upload: $filePath")
        Logger.d("File info: size=$fileSize, type=$fileType, sn=$sn, snType=$snType")
        Logger.d("Time info: startTime=$startTime, endTime=$endTime, timezone=$timezone, zoneMins=$zoneMins")

        // 1. Generate presigned URLs
        Logger.d("Starting to generate presigned URLs")
        // Both API calls use this one service instance with the same apiToken.
        val apiService = uploadManager.apiService
        val presignedResponse = apiService.generatePresignedUrls(
            apiToken,
            GeneratePresignedUrlsRequest(fileType, fileSize)
        )
        
        // An unsuccessful response stops the upload before any chunk of the file is read.
        if (!presignedResponse.isSuccessful) {
            Logger.e("Failed to generate presigned URLs: $presignedResponse")
            throw IOException("Failed to generate presigned URLs: $presignedResponse")
        }
        
        // A successful response with no body is treated as a failure.
        val presignedData = presignedResponse.body()
            ?: throw IOException("Presigned data is empty")
        
        Logger.d("Presigned URLs generated successfully: fileId=${presignedData.fileId}, uploadId=${presignedData.uploadId}")
        Logger.d("Chunk info: count=${presignedData.parts.size}, chunkSize=${presignedData.chunkSize}")
        
        // 2. Upload file chunks
        Logger.d("Starting to upload file chunks")
        // The path is not checked here, and the presign call has already been made before the file
        // is first touched. The progress value from uploadChunks is multiplied by 100 and
        // truncated, so 0.456 is reported as 45; a null onProgress drops it.
        val file = File(filePath)
        // The number of chunks and the chunk size come from the server response, not from the
        // local file.
        val parts = uploadManager.uploadChunks(
            file,
            presignedData.parts,
            presignedData.chunkSize
        ) { onProgress?.invoke((it * 100).toInt()) }
        
        Logger.d("File chunks upload completed, total ${parts.size} chunks")
        
        // 3. Complete upload
        Logger.d("Starting complete upload request")
        // The MD5 is computed over the whole file after all chunks have been sent.
        val md5 = uploadManager.calculateMD5(file)
        
        // The duration is endTime minus startTime, in the same unit as the inputs; 1000 and 61000
        // give 60000.
        val completeResponse = apiService.completeUpload(
            apiToken,
            CompleteUploadRequest(
                snType,
                sn,
                presignedData.fileId,
                presignedData.uploadId,
                parts,
                fileType,
                md5,
                startTime,
                endTime,
                endTime - startTime, // Calculate duration using time difference
                timezone,
                zoneMins
            )
        )
        
        // A non-2xx completion throws even though every chunk has already been uploaded.
        if (!completeResponse.isSuccessful) {
            Logger.e("Complete upload failed: code=${completeResponse.code()}, message=${completeResponse.message()}")
            throw IOException("Complete upload failed: $completeResponse")
        }
        
        // currentUploadCache is cleared only after a successful completion; any exception leaves
        // it set.
        Logger.d("File upload completed")
        
        // Clear cache
        uploadManager.currentUploadCache = null
        
        // The returned ID is the one from the presign step; the body of the completion response is
        // not read.
        presignedData.fileId
    } catch (e: Exception) {
        Logger.e(e, "File upload failed")
        throw e
    }
}
