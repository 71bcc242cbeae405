/*
 * Authenticates the SDK in three ordered steps: it exchanges the app key and secret for an SDK
 * token, then uses that token to fetch an API token and the feature permissions. Tokens are kept
 * on NiceBuildSdk and in shared preferences, and permissions are saved through FeatureManager.
 * Only a missing context, blank credentials, a missing SDK token or an exception return false. A
 * missing API token or missing permissions is logged but still returns true.
 */
package sdk

import sdk.network.manager.FeatureManager
import sdk.util.Logger
import sdk.util.SharedPreferenceManager

internal suspend fun getAuthAndPermission(appKey: String?, appSecret: String?): Boolean {
    // The SDK context is lateinit; an uninitialized one counts as missing.
    val context = try {
        NiceBuildSdk.context
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
    if (context == null) {
        Logger.e("SDK context not initialized, cannot get auth and permissions.")
        return false
    }
    if (appKey.isNullOrEmpty() || appSecret.isNullOrEmpty()) {
        Logger.e("AppKey or AppSecret is null or empty.")
        return false
    }
    
    return try {
        // 1. Get SDK Token
        Logger.d("Step 1: Starting to get SDK token...")
        val sdkTokenResponse = NiceBuildSdk.authManager.sdkTokenService.fetchSdkToken(appKey, appSecret)
        val sdkToken = sdkTokenResponse?.sdk_token
        if (sdkToken == null) {
            Logger.e("Step 1: Failed to get SDK token - token was null. TokenResponse: $sdkTokenResponse. Calling logout...")
            NiceBuildSdk.logout()
            return false
        }
        Logger.d("Step 1: SDK token obtained successfully")
        NiceBuildSdk.sdkToken = sdkToken
        SharedPreferenceManager.saveSdkToken(context, sdkToken)

        // 2. Get API Token
        Logger.d("Step 2: Starting to get API token...")
        // This step always runs once an SDK token exists, and a null API token leaves any
        // previously stored one unchanged.
        val apiTokenResponse = NiceBuildSdk.authManager.apiTokenService.fetchApiToken(sdkToken)
        val apiToken = apiTokenResponse?.api_token
        if (apiToken != null) {
            Logger.d("Step 2: API token obtained successfully")
            NiceBuildSdk.apiToken = apiToken
            SharedPreferenceManager.saveApiToken(context, apiToken)
        } else {
            Logger.e("Step 2: Failed to get API token - response was null or api_token was null. Response: $apiTokenResponse")
        }

        // 3. Get Feature Permissions
        Logger.d("Step 3: Starting to get permissions...")
        val permissionResponse = NiceBuildSdk.authManager.permissionService.fetchPermissions(sdkToken)
        if (permissionResponse != null) {
            FeatureManager.getInstance(context).savePermissions(permissionResponse)
            Logger.d("Step 3: Permissions obtained and saved successfully")
        } else {
            Logger.e("Step 3: Failed to get permissions - response was null. Calling logout...")
            FeatureManager.getInstance(context).clearAll()
            NiceBuildSdk.logout()
        }

        // This line is reached even after the permission-failure branch cleared features and
        // logged out, so callers get true whenever an SDK token was obtained without an exception.
        true
    } catch (e: Exception) {
        Logger.e(e, "Exception in getAuthAndPermission: ${e.message}")
        // An exception from any step, even one thrown after tokens were saved, ends in logout and
        // false.
        NiceBuildSdk.logout()
        false
    }
}
