/*
 * Groups the SDK token, permission and API token fetchers into one object.
 */
package com.albeto.sdk.internalimpl

internal class TokenManagerHolder(
    val sdkTokenService: SdkTokenFetcher,
    val permissionService: PermissionFetcher,
    val apiTokenService: ApiTokenFetcher,
)
