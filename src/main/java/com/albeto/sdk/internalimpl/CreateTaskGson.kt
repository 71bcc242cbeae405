package com.albeto.sdk.internalimpl

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import sdk.network.model.Task
import sdk.network.model.TaskDeserializer

// Custom Gson instance with Task deserializer
internal val createTaskGson: () -> Gson = {
    GsonBuilder()
        .registerTypeAdapter(Task::class.java, TaskDeserializer())
        .create()
}
