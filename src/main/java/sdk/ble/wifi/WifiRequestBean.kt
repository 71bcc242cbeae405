/*
 * Holds an outgoing byte payload, optional expected response codes, an optional WebSocketCallback
 * and a timeout counted from construction. Equality and hashing compare only value and
 * responseTypes by content.
 */
package sdk.ble.wifi

import java.util.Arrays

data class WifiRequestBean (
    val value:ByteArray,
    val responseTypes:IntArray? = null,
    val response:WebSocketCallback? = null,
    val timeoutMs: Long = 30_000L
){
    /**
     * Set per instance, so a copy() restarts the timeout clock.
     */
    private val createdAt = System.currentTimeMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WifiRequestBean

        if (!value.contentEquals(other.value)) return false
        if (responseTypes != null) {
            if (other.responseTypes == null) return false
            if (!responseTypes.contentEquals(other.responseTypes)) return false
        } else if (other.responseTypes != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = value.contentHashCode()
        result = 31 * result + (responseTypes?.contentHashCode() ?: 0)
        return result
    }

    // 检查是否超时
    fun isOverTime(): Boolean {
        // Strict comparison: with the 30000 ms default, a request counts as expired only from
        // 30001 ms elapsed.
        return System.currentTimeMillis() - createdAt > timeoutMs
    }
}
