/*
 * Response model whose fields all default to zero or empty strings.
 */
package sdk.network.model

/**
 * Every parameter has a default, so a no-argument constructor also exists.
 */
data class TestResponse(
    val userId: Int = 0,
    val id: Int = 0,
    val title: String = "",
    val body: String = "",
    val message:String = "",
)
