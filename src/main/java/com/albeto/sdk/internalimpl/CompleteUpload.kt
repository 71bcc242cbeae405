/*
 * Finishes a presigned upload by taking the file and upload ids from the presign response, getting
 * the file's MD5 from the upload manager, and posting a completion request with the auth token
 * through the manager's API service.
 */
package com.albeto.sdk.internalimpl

import java.io.File

import sdk.network.manager.S3UploadManager
import sdk.network.model.CompleteUploadRequest
import sdk.network.model.CompletedPart
import sdk.network.model.GeneratePresignedUrlsResponse

private suspend fun completeUploadAndReturn(
    manager: S3UploadManager,
    authToken: String,
    response: GeneratePresignedUrlsResponse,
    file: File,
    fileSize: Long,
    uploadedSize: Long,
    queryStatus: String,
    parseInput: String,
    outputFormats: List<CompletedPart>,
    initModule: String,
    eventListenerId: Int,
    pendingTaskId: Int,
): Any {
    val fileId = response.fileId
    val uploadId = response.uploadId
    val md5 = manager.calculateMD5(file)
    // The arguments are positional, so their order must match the constructor; the third size is
    // the remainder, e.g. fileSize 1000 and uploadedSize 600 give 400.
    val request =
        CompleteUploadRequest(
            queryStatus,
            parseInput,
            fileId,
            uploadId,
            outputFormats,
            initModule,
            md5,
            uploadedSize,
            fileSize,
            fileSize - uploadedSize,
            eventListenerId,
            pendingTaskId,
        )
    return manager.apiService.completeUpload(
        authToken,
        request
    )
}
