/*
 * Exposes partner API data initialisation as a suspending top-level call that delegates to
 * NiceBuildSdk.
 */
package sdk

suspend fun initSdk() {
    NiceBuildSdk.initPartnerApiData()
}
