/*
 * Fetches one workflow's status from the remote API and returns the response body, or null on any
 * failure. A missing token, a thrown exception or a non-success HTTP status is logged and turned
 * into null, so callers cannot tell these cases apart.
 */
package sdk

import sdk.network.model.WorkflowStatusResponse
import sdk.util.Logger

suspend fun getWorkflowStatus(workflowId: String): WorkflowStatusResponse? {
    // 1. 获取token
    val sdkToken = NiceBuildSdk.sdkToken
    // sdkToken must be non-empty here, yet only apiToken is sent with the request.
    if (sdkToken.isNullOrEmpty()) {
        Logger.e("SDK token is not available.")
        return null
    }

    // 2. 调用get_workflow_status接口
    val response = try {
        val apiToken = NiceBuildSdk.apiToken
        if (apiToken == null) {
            Logger.e("API token is null, cannot submit.")
            return null
        }
        NiceBuildSdk.apiService.getWorkflowStatus(apiToken, workflowId)
    } catch (e: Exception) {
        Logger.e(e, "Get workflow status exception")
        return null
    }

    // 3. 处理响应
    return try {
        if (response.isSuccessful) {
            response.body()
        } else {
            Logger.e("Get workflow status failed: ${response.errorBody()?.string()}")
            null
        }
    } catch (e: Exception) {
        Logger.e(e, "Get workflow status exception")
        null
    }
}
