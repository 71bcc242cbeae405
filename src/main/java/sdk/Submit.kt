/*
 * Submits one audio file as a two-step workflow list: transcription of the given URI, then an AI
 * summary with default parameters. The request needs NiceBuildSdk.apiToken. If it is missing, if
 * an exception is thrown or if the response is not successful, the error is logged and null is
 * returned.
 */
package sdk

import sdk.network.model.AiSummarizeParams
import sdk.network.model.AudioTranscribeParams
import sdk.network.model.SubmitRequest
import sdk.network.model.SubmitResponse
import sdk.network.model.Workflow
import sdk.util.Logger

suspend fun submit(audioUri: String): SubmitResponse? {
    val response = try {
        val audioTranscribe = Workflow(
            "audio_transcribe",
            AudioTranscribeParams(audioUri)
        )
        val aiSummarize = Workflow(
            "ai_summarize",
            AiSummarizeParams()
        )
        // Transcription is placed before summarisation in the request list.
        val body = SubmitRequest(listOf(audioTranscribe, aiSummarize))
        val apiToken = NiceBuildSdk.apiToken
        if (apiToken == null) {
            Logger.e("SDK token is null, cannot submit.")
            return null
        }
        NiceBuildSdk.apiService.submit(apiToken, body)
    } catch (e: Exception) {
        Logger.e(e, "Submit exception")
        return null
    }

    return try {
        if (response.isSuccessful) {
            response.body()
        } else {
            // A fixed message stands in when the error body is null.
            Logger.e("Submit failed: ${response.errorBody()?.string() ?: "Unknown error"}")
            null
        }
    } catch (e: Exception) {
        Logger.e(e, "Submit exception")
        null
    }
}
