package sdk.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import sdk.network.model.GenKeyResponse
import sdk.network.model.MetadataRequest
import sdk.network.model.SnSignRequest
import sdk.network.model.SnSignResponse
import sdk.network.model.SnVerifyRequest
import sdk.network.model.SnVerifyResponse

/**
 * Paths start with "/", so they resolve against the host root of whatever base URL this interface
 * is built with. postDeviceMetadata sends no Authorization header and carries only
 * X-Device-Signature. It returns a raw ResponseBody, which the caller must close. The other calls
 * take the full header value, so callers add the "Bearer " prefix.
 */
interface PartnerApiService {
    
    /**
     * Generate RSA key pair
     * POST /developer/api/open/partner/sdk/gen-key
     * 
     * @param authorization User access token
     * @return Generated key pair
     */
    @POST("/developer/api/open/partner/sdk/gen-key")
    suspend fun generateRsaKeyPair(
        @Header("Authorization") authorization: String
    ): Response<GenKeyResponse>
    
    /**
     * Post device metadata
     * POST /developer/api/open/partner/sdk/metadata
     * 
     * Authentication:
     * - X-Device-Signature header: device signature
     */
    @POST("/developer/api/open/partner/sdk/metadata")
    suspend fun postDeviceMetadata(
        @Header("X-Device-Signature") signature: String,
        @Body request: MetadataRequest
    ): Response<ResponseBody>
    
    /**
     * Sign device SN (Serial Number)
     * POST /developer/api/open/partner/sdk/sn-sign
     * 
     * @param authorization User access token
     * @param request Request containing device type and SN
     * @return Response containing the signature
     */
    @POST("/developer/api/open/partner/sdk/sn-sign")
    suspend fun signDeviceSn(
        @Header("Authorization") authorization: String,
        @Body request: SnSignRequest
    ): Response<SnSignResponse>
    
    /**
     * Verify device SN (Serial Number)
     * POST /developer/api/open/partner/sdk/sn-verify
     * 
     * Verifies if a signature is valid for a given device SN.
     * 
     * @param authorization User access token
     * @param request Request containing device type, SN, and signature to verify
     * @return Response containing the verification result
     */
    @POST("/developer/api/open/partner/sdk/sn-verify")
    suspend fun verifyDeviceSn(
        @Header("Authorization") authorization: String,
        @Body request: SnVerifyRequest
    ): Response<SnVerifyResponse>
}
