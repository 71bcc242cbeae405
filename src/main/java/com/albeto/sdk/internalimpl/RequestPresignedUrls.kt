/*
 * Requests presigned upload URLs for a file by forwarding its id, name and size to
 * apiService.generatePresignedUrls.
 */
package com.albeto.sdk.internalimpl

import sdk.network.manager.S3UploadManager
import sdk.network.model.GeneratePresignedUrlsRequest

internal suspend fun S3UploadManager.requestPresignedUrls(
    fileId: String,
    fileName: String,
    fileSize: Long
) = apiService.generatePresignedUrls(fileId, GeneratePresignedUrlsRequest(fileName, fileSize))
