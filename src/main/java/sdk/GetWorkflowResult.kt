/*
 * Fetches one workflow's result by id using the stored API token, returning the body or null when
 * a token is missing or the call fails or throws.
 */
package sdk

import sdk.network.model.WorkflowResultResponse
import sdk.util.Logger

internal suspend fun getWorkflowResult(workflowId: String): WorkflowResultResponse? {
    // The SDK token only gates the call, because the request sends the API token.
    val sdkToken = NiceBuildSdk.sdkToken
    if (sdkToken.isNullOrEmpty()) {
        Logger.e("SDK token is not available.")
        return null
    }

    return try {
        val apiToken = NiceBuildSdk.apiToken
        if (apiToken == null) {
            Logger.e("API token is null, cannot submit.")
            return null
        }
        val response = NiceBuildSdk.apiService.getWorkflowResult(apiToken, workflowId)
        if (response.isSuccessful) {
            // A successful response with no body also gives null.
            response.body()
        } else {
            Logger.e("Get workflow result failed: ${response.errorBody()?.string()}")
            null
        }
    } catch (e: Exception) {
        Logger.e(e, "Get workflow result exception")
        null
    }
}
