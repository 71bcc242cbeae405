package com.albeto.sdk.internalimpl

import sdk.network.manager.PartnerApiManager

/**
 * 生成 RSA 密钥对
 */
suspend fun generateRsaKeyPair(partnerApiManager: PartnerApiManager) =
    partnerApiManager.generateRsaKeyPair()
