/*
 * Declares the Retrofit interface for the SDK backend. Each suspend method maps to one HTTP
 * endpoint and returns the Retrofit Response, so callers read status codes and error bodies
 * themselves instead of getting exceptions for non-2xx replies. The Authorization header is passed
 * through as a plain string, so callers must supply the complete value, scheme included. Every
 * path starts with "/", which Retrofit resolves against the host root, so any path segment in the
 * base URL is dropped.
 */
package sdk.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import sdk.network.model.ApiTokenResponse
import sdk.network.model.CompleteUploadRequest
import sdk.network.model.DeviceBindingRequest
import sdk.network.model.DeviceBindingResponse
import sdk.network.model.DeviceVersionResponse
import sdk.network.model.FileInfo
import sdk.network.model.GeneratePresignedUrlsRequest
import sdk.network.model.GeneratePresignedUrlsResponse
import sdk.network.model.SdkTokenResponse
import sdk.network.model.SubmitRequest
import sdk.network.model.SubmitResponse
import sdk.network.model.TokenPermissionResponse
import sdk.network.model.WorkflowResultResponse
import sdk.network.model.WorkflowStatusResponse

interface ApiService {

    // ========== Network Request Methods ==========

    @GET("/api/sdk/config")
    suspend fun getPermissions(
        @Header("Authorization") authorization: String
    ): Response<TokenPermissionResponse>

    /**
     * With the default, omitting path still sends path=/ rather than leaving the query parameter
     * out.
     */
    @GET("/api/files/list")
    suspend fun getFileList(
        @Header("Authorization") authorization: String,
        @Query("path") path: String = "/"
    ): Response<List<FileInfo>>

    /**
     * Retrofit substitutes workflowId into the URL and percent-encodes it, so a "/" in the id
     * becomes %2F instead of adding a path segment.
     */
    @GET("/api/workflows/{workflow_id}/status")
    suspend fun getWorkflowStatus(
        @Header("Authorization") authorization: String,
        @Path("workflow_id") workflowId: String
    ): Response<WorkflowStatusResponse>

    @GET("/api/workflows/{workflow_id}/result")
    suspend fun getWorkflowResult(
        @Header("Authorization") authorization: String,
        @Path("workflow_id") workflowId: String
    ): Response<WorkflowResultResponse>

    /**
     * snType and versionType have defaults but model sits between them without one. Kotlin callers
     * that skip snType must therefore pass model by name.
     */
    @GET("/api/sdk/latest-version")
    suspend fun getLatestDeviceVersionNew(
        @Header("Authorization") authorization: String,
        @Query("sn_type") snType: String = "notepin",
        @Query("model") model: String,
        @Query("version_type") versionType: String = "V"
    ): Response<DeviceVersionResponse>
    
    /**
     * Device binding/unbinding
     */
    @POST("/api/devices/bind")
    suspend fun bindDevice(
        @Header("Authorization") authorization: String,
        @Body request: DeviceBindingRequest
    ): Response<DeviceBindingResponse>
    
    /**
     * Takes the same request and response types as bindDevice; only the endpoint differs.
     */
    @POST("/api/devices/unbind")
    suspend fun unbindDevice(
        @Header("Authorization") authorization: String,
        @Body request: DeviceBindingRequest
    ): Response<DeviceBindingResponse>

    // ========== Network Request Methods ==========

    @POST("/api/workflows/submit")
    suspend fun submit(
        @Header("Authorization") authorization: String,
        @Body request: SubmitRequest
    ): Response<SubmitResponse>

    @POST("/api/files/upload-s3/generate-presigned-urls")
    suspend fun generatePresignedUrls(
        @Header("Authorization") authorization: String,
        @Body request: GeneratePresignedUrlsRequest
    ): Response<GeneratePresignedUrlsResponse>


    /**
     * The Unit body means the reply content is discarded, so callers can only judge the outcome by
     * the status code.
     */
    @POST("/api/files/upload-s3/complete-upload")
    suspend fun completeUpload(@Header("Authorization") authorization: String, @Body request: CompleteUploadRequest): Response<Unit>
    
    /**
     * Sent as a POST with no body; the Authorization header is the only input.
     */
    @POST("/api/sdk/api-token")
    suspend fun getApiToken(
        @Header("Authorization") authorization: String
    ): Response<ApiTokenResponse>

    /**
     * SDK token
     */
    @POST("/api/oauth/sdk-token")
    suspend fun getSdkToken(
        @retrofit2.http.Header("Authorization") authorization: String
    ): Response<SdkTokenResponse>
}
