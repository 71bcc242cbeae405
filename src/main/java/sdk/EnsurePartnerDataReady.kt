package sdk

/**
 * Passes whether partner data is ready to [onReady].
 */
fun ensurePartnerDataReady(onReady: (Boolean) -> Unit) {
    // The callback runs synchronously, on the caller's thread, before this returns.
    onReady(NiceBuildSdk.isPartnerDataReady())
}
