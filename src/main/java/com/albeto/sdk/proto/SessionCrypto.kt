/*
 * Read-only view whose properties are getters evaluated on every access, so each read reflects
 * BluetoothLeOperation's current values. The key, nonce and salt are nullable, as their types
 * allow.
 */
package com.albeto.sdk.proto

/**
 * The BLE session's keys and counters as BluetoothLeOperation holds them, for the Wi-Fi link that
 * reuses them.
 */
object SessionCrypto {
    val sessionKey: ByteArray? get() = BluetoothLeOperation.SESSION_KEY
    val sessionNonce: ByteArray? get() = BluetoothLeOperation.SESSION_NONCE
    val sessionSalt: ByteArray? get() = BluetoothLeOperation.SESSION_SALT
    val sendSeq: Int get() = BluetoothLeOperation.sendSeq

    /**
     * AES-GCM instead of ChaCha20-Poly1305 on Wi-Fi: the flag WifiSocketOperation reads as
     * isReconnecting.
     */
    fun isWifiUseAes(): Boolean = BluetoothLeOperation.reconnecting
}
