package com.albeto.sdk.internalimpl

/**
 * Bundles the three token managers so they can be passed as one value.
 */
internal class TokenManagerHolder(
    val sdkTokenService: ProximaInterfaceRelay,
    val permissionService: GlieseRenderingProxy,
    val apiTokenService: ApiTokenFetcher,
)
