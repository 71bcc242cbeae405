/*
 * Suspending entry point that forwards both parameters unchanged to
 * NiceBuildSdk.getAuthAndPermission.
 */
package sdk

/**
 * 初始化 SDK 认证和权限获取
 */
suspend fun initSdkAuth(authParam: String, permissionParam: String) {
    NiceBuildSdk.getAuthAndPermission(authParam, permissionParam)
}
