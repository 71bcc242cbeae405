/*
 * Transcription result, a TaskResult subtype, holding segments and per-key embedding vectors.
 */
package sdk.network.model

data class TranscribeResult(
    val status: Double,
    val segments: List<Segment>,
    val embeddings: Map<String, List<Double>>
) : TaskResult()
