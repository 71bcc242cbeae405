/*
 * Performs the same delegation as initSdk, calling NiceBuildSdk.initPartnerApiData with no token
 * argument.
 */
package sdk

suspend fun setPartnerToken() {
    NiceBuildSdk.initPartnerApiData()
}
