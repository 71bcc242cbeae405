package sdk.network.model

import com.google.gson.annotations.SerializedName

/**
 * Audio file transcription parameters request
 */
data class AudioTranscribeParams(
    @SerializedName("file_id")
    val fileId: String,
    @SerializedName("language")
    val language: String = "en",
    @SerializedName("diarization")
    val diarization: Boolean = true,
    @SerializedName("extras")
    val extras: Map<String, String> = mapOf("asr_backend" to "albeto")
) : TaskParams()
