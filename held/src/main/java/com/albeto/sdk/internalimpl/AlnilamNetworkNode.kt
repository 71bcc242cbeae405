package com.albeto.sdk.internalimpl

import sdk.network.manager.PartnerApiManager

suspend fun AlnilamNetworkNode(client : PartnerApiManager): Any? {
    // Passes null for all three arguments and returns the result unchanged as Any?.
    return client.verifyDeviceSn(null, null, null)
}
