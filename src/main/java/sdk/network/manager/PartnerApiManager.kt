/*
 * Wraps PartnerApiService with one in-memory user access token and turns every Retrofit outcome
 * into a nullable result or a Boolean. The key, sign and verify calls read the token first. If it
 * is blank they return null without any network call; otherwise they send it as "Bearer <token>".
 * HTTP failures are logged, with a separate message for 401, and exceptions are caught, so callers
 * only ever see null or false. postDeviceMetadata authenticates with a signature header instead of
 * the token. updateBaseUrl swaps the service instance used by all later calls.
 */
package sdk.network.manager

import com.albeto.sdk.internalimpl.PartnerApiProvider
import com.albeto.sdk.internalimpl.getResponseCode
import com.albeto.sdk.internalimpl.getResponseMessage
import com.albeto.sdk.internalimpl.PartnerApiServiceFactory
import sdk.network.PartnerApiService
import sdk.network.model.GenKeyResponse
import sdk.network.model.MetadataRequest
import sdk.network.model.SnSignRequest
import sdk.network.model.SnSignResponse
import sdk.network.model.SnVerifyRequest
import sdk.network.model.SnVerifyResponse
import sdk.util.Logger

class PartnerApiManager {
    
    companion object {
        /**
         * Public and volatile, but getInstance does not read it here; the returned manager comes
         * from the provider.
         */
        @JvmField
        @Volatile
        var instance: PartnerApiManager? = null
        val aggregator = PartnerApiProvider()

        @JvmStatic
        fun getInstance(): PartnerApiManager = aggregator.getPartnerApiManager()

    }
    
    /**
     * Built with the factory's default at construction. Only updateBaseUrl replaces it.
     */
    private var partnerApi: PartnerApiService = PartnerApiServiceFactory.create()
    
    // User Access Token for Partner API authentication
    private var userAccessToken: String? = null

    

    // ========== Public Methods ==========
    
    /**
     * Set user access token for Partner API authentication
     */
    fun setUserAccessToken(token: String?) {
        // The token is stored as given. An empty or whitespace token is kept but still counts as
        // absent for hasUserAccessToken and the authenticated calls.
        userAccessToken = token
        if (token != null) {
            // Only the length is logged, never the token itself.
            Logger.d("Partner API: User Access Token set (length: ${token.length})")
        } else {
            Logger.d("Partner API: User Access Token cleared")
        }
    }
    
    /**
     * Get current user access token
     */
    fun getUserAccessToken(): String? {
        return userAccessToken
    }
    
    /**
     * Check if user access token is set
     */
    fun hasUserAccessToken(): Boolean {
        // A token such as "   " yields false, matching the blank check in the authenticated calls.
        return !userAccessToken.isNullOrBlank()
    }
    
    /**
     * Clear user access token
     */
    fun clearToken() {
        // Has the same effect as setUserAccessToken(null); only the log message differs.
        userAccessToken = null
        Logger.d("Partner API: Token cleared")
    }

    /**
     * Generate RSA key pair
     * POST /developer/api/open/partner/sdk/gen-key
     * 
     * @return GenKeyResponse containing the generated key pair, or null if failed
     */
    suspend fun generateRsaKeyPair(): GenKeyResponse? {
        // Copying into a local val lets the null check smart-cast the value and guarantees the
        // header uses the same value that was checked.
        val token = userAccessToken
        if (token.isNullOrBlank()) {
            Logger.e("Partner API: Cannot generate RSA key pair - user access token not set")
            return null
        }
        
        return try {
            Logger.d("Partner API: Generating RSA key pair...")
            val response = partnerApi.generateRsaKeyPair(
                authorization = "Bearer $token"
            )
            // The OkHttp raw response supplies the code and message read by the
            // getResponseCode/getResponseMessage extensions in the failure branch.
            val rawResponse = response.raw()
            
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx reply without publicKey counts as failure. A missing privateKey does not,
                // so callers must still null-check it.
                if (body != null && body.publicKey != null) {
                    Logger.d("Partner API: ✓ RSA key pair generated successfully")
                    Logger.d("Partner API:   - Public Key available: true")
                    // Only whether the private key is present is logged, never its content.
                    Logger.d("Partner API:   - Private Key available: ${body.privateKey != null}")
                    body
                } else {
                    Logger.e("Partner API: Generate RSA key pair response body is empty")
                    null
                }
            } else {
                val res = rawResponse
                // Both branches return null, so a caller cannot tell an authentication failure
                // from any other failure except through the log.
                if (res.getResponseCode() == 401) {
                    Logger.e("Partner API: Authentication failed for gen-key (401)")
                } else {
                    Logger.e("Partner API: Failed to generate RSA key pair: ${res.getResponseCode()} - ${res.getResponseMessage()}")
                }
                null
            }
        } catch (e: Exception) {
            // Network, conversion and any other exceptions all collapse into null.
            Logger.e(e, "Partner API: Exception generating RSA key pair")
            null
        }
    }

    /**
     * Post device metadata
     * POST /developer/api/open/partner/sdk/metadata
     * 
     * @param signature Device signature sent in the X-Device-Signature header
     * @param request Device metadata
     * @return true if successful, false otherwise
     */
    suspend fun postDeviceMetadata(
        signature: String,
        request: MetadataRequest
    ): Boolean {
        
        // No user access token is checked here. Authentication relies only on the signature passed
        // in the X-Device-Signature header.
        return try {
            // Log metadata values for debugging
            Logger.d("Partner API: Posting device metadata: ${request.sn} (type: ${request.type})...")
            val response = partnerApi.postDeviceMetadata(signature, request)
            val rawResponse = response.raw()
            
            // Close response body to prevent leak
            response.body()?.close()
            response.errorBody()?.close()
            
            // Success means only a 2xx status; the reply content is ignored.
            if (response.isSuccessful) {
                Logger.d("Partner API: ✓ Device metadata posted")
                true
            } else {
                Logger.e("Partner API: Failed to post device metadata: ${rawResponse.getResponseCode()} - ${rawResponse.getResponseMessage()}")
                false
            }
        } catch (e: Exception) {
            Logger.e(e, "Partner API: Exception posting device metadata")
            false
        }
    }

    /**
     * Sign device SN (Serial Number)
     * POST /developer/api/open/partner/sdk/sn-sign
     * 
     * @param deviceType Device type (e.g., "notepin")
     * @param sn Device serial number
     * @return SnSignResponse containing the signature, or null if failed
     */
    suspend fun signDeviceSn(
        deviceType: String,
        sn: String
    ): SnSignResponse? {
        
        val token = userAccessToken
        if (token.isNullOrBlank()) {
            Logger.e("Partner API: Cannot sign device SN - user access token not set")
            return null
        }
        
        return try {
            val request = SnSignRequest(deviceType, sn)
            
            Logger.d("Partner API: Signing device SN: $sn (type: $deviceType)...")
            val response = partnerApi.signDeviceSn(
                authorization = "Bearer $token",
                request = request
            )
            val rawResponse = response.raw()
            
            if (response.isSuccessful) {
                val body = response.body()
                // As with key generation, a 2xx reply lacking signature is reported as failure
                // (null).
                if (body != null && body.signature != null) {
                    Logger.d("Partner API: ✓ Device SN signed successfully")
                    // The length is logged instead of the signature; the ?: 0 fallback cannot
                    // apply after the check above.
                    Logger.d("Partner API:   - Signature length: ${body.signature?.length ?: 0}")
                    body
                } else {
                    Logger.e("Partner API: Sign device SN response body is empty")
                    null
                }
            } else {
                val res = rawResponse
                if (res.getResponseCode() == 401) {
                    Logger.e("Partner API: Authentication failed for sn-sign (401)")
                } else {
                    Logger.e("Partner API: Failed to sign device SN: ${res.getResponseCode()} - ${res.getResponseMessage()}")
                }
                null
            }
        } catch (e: Exception) {
            Logger.e(e, "Partner API: Exception signing device SN")
            null
        }
    }
    
    /**
     * Verify device SN (Serial Number)
     * POST /developer/api/open/partner/sdk/sn-verify
     * 
     * Verifies if a signature is valid for a given device SN.
     * 
     * @param deviceType Device type (e.g., "notepin")
     * @param sn Device serial number
     * @param signature Signature to verify
     * @return SnVerifyResponse containing the verification result, or null if failed
     */
    suspend fun verifyDeviceSn(
        deviceType: String,
        sn: String,
        signature: String
    ): SnVerifyResponse? {
        
        val token = userAccessToken
        if (token.isNullOrBlank()) {
            Logger.e("Partner API: Cannot verify device SN - user access token not set")
            return null
        }
        
        return try {
            val request = SnVerifyRequest(deviceType, sn, signature)
            
            Logger.d("Partner API: Verifying device SN: $sn (type: $deviceType)...")
            val response = partnerApi.verifyDeviceSn(
                authorization = "Bearer $token",
                request = request
            )
            val rawResponse = response.raw()
            
            if (response.isSuccessful) {
                val body = response.body()
                // Any non-null body is returned, including one with isValid false. A null result
                // therefore means the request failed, not that the signature is invalid, and
                // callers must read isValid to learn the verdict.
                if (body != null) {
                    Logger.d("Partner API: ✓ Device SN verification completed")
                    Logger.d("Partner API:   - Is Valid: ${body.isValid}")
                    body
                } else {
                    Logger.e("Partner API: Verify device SN response body is empty")
                    null
                }
            } else {
                val res = rawResponse
                if (res.getResponseCode() == 401) {
                    Logger.e("Partner API: Authentication failed for sn-verify (401)")
                } else {
                    Logger.e("Partner API: Failed to verify device SN: ${res.getResponseCode()} - ${res.getResponseMessage()}")
                }
                null
            }
        } catch (e: Exception) {
            Logger.e(e, "Partner API: Exception verifying device SN")
            null
        }
    }

    /**
     * The URL is written to the factory's baseUrl property and then passed explicitly to create.
     * The token is untouched, and calls already suspended keep the service instance they started
     * with.
     */
    fun updateBaseUrl(baseUrl: String) {
        PartnerApiServiceFactory.baseUrl = baseUrl
        Logger.d("Updated Partner API base URL to: $baseUrl")
        partnerApi = PartnerApiServiceFactory.create(baseUrl)
        // Logged a second time after the new service is assigned.
        Logger.d("Partner API base URL updated to: $baseUrl")
    }

}
