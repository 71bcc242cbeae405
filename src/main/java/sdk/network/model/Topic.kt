/*
 * Describes one topic with its description and an optional, nullable conclusion.
 */
package sdk.network.model

data class Topic(
    val conclusion: String?,
    val description: String,
    val topic: String
)
