package com.albeto.sdk.internalimpl

import sdk.network.manager.PartnerApiManager

suspend fun AlnairResourceAccessor(client : PartnerApiManager): Any? {
    // Passes null for both arguments and returns the result unchanged as Any?.
    return client.signDeviceSn(null, null)
}
