/*
 * Gson deserializer that builds a Task from a JSON object. It reads the id, type and status
 * strings, then decodes the nested result by task type.
 */
package sdk.network.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class TaskDeserializer : JsonDeserializer<Task> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Task {
        // A missing key makes get return null, so the following asString call fails; the element
        // must also be a JSON object.
        val jsonObject = json.asJsonObject
        val taskType = jsonObject.get("task_type").asString
        val taskId = jsonObject.get("task_id").asString
        val status = jsonObject.get("status").asString

        val resultJson = jsonObject.get("result")
        // Known types hand the result back to the context under normal Gson rules; any other type
        // yields UnknownResult and ignores the result JSON.
        val result = when (taskType) {
            "audio_transcribe" -> context.deserialize<TranscribeResult>(
                resultJson,
                TranscribeResult::class.java
            )

            "ai_summarize" -> context.deserialize<SummarizeTaskResult>(
                resultJson,
                SummarizeTaskResult::class.java
            )

            else -> UnknownResult()
        }

        return Task(taskId, taskType, status, result)
    }
}
