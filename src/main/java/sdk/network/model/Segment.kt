/*
 * Holds one span of text between a start and an end time, with its speaker.
 */
package sdk.network.model

data class Segment(
    val start: Double,
    val end: Double,
    val text: String,
    val speaker: String
)
