/*
 * Minimal request body carrying a single message string.
 */
package sdk.network.model

data class TestRequest(
    val message: String
)
