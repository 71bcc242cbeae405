/*
 * Builds an OkHttpClient that logs every call with its bodies through Logger, pretty-printing
 * lines that look like JSON. Each thread remembers whether its latest arrow line began a request
 * or a response and tags the lines that follow to match, until the end-of-response line clears it.
 */
package com.albeto.sdk.internalimpl

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import sdk.util.Logger

internal object LoggingHttpClientFactory :
    Function0<OkHttpClient> {

    /**
     * Kept per thread, so calls running on different threads keep separate tags.
     */
    private val currentHolder = ThreadLocal<MessageDirection?>()

    override fun invoke(): OkHttpClient {
        return createHttpClient()
    }

    @JvmStatic
    fun createHttpClient(): OkHttpClient {
        val gson = GsonBuilder().setPrettyPrinting().create()

        val loggingInterceptor = HttpLoggingInterceptor { message ->
            logMessage(gson, message)
        }
        val level = HttpLoggingInterceptor.Level.BODY

        try {
            loggingInterceptor.level = level
            Logger.d("Set logging level using OkHttp 4.x 'level' property.")

        } catch (e: NoSuchMethodError) {
            // OkHttp 3.x 没有 level(...)，改用反射调用 setLevel
            try {
                val setLevelMethod =
                    loggingInterceptor.javaClass.getMethod(
                        "setLevel",
                        HttpLoggingInterceptor.Level::class.java
                    )
                setLevelMethod.invoke(loggingInterceptor, level)
                Logger.d("Set logging level using OkHttp 3.x 'setLevel' method.")
            } catch (reflectionError: Exception) {
                Logger.w(reflectionError, "Failed to set logging level via reflection.")
            }

        } catch (e: Exception) {
            // Any other failure is only logged, and the client is still built.
            Logger.w(e, "Failed to set logging level.")
        }

        // Connect and read timeouts are 15 seconds, half the plain client's 30.
        return OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun logMessage(gson: Gson, message: String) {
        var jsonMessage = message

        // 记录当前线程正在输出的是请求还是响应
        if (jsonMessage.startsWith("-->")) {
            currentHolder.set(MessageDirection.REQUEST)
        } else if (jsonMessage.startsWith("<--")) {
            currentHolder.set(MessageDirection.RESPONSE)
        }

        // Lines without an arrow inherit the thread's last direction, so headers and bodies after
        // --> get the request tag; with no direction set, the tag is empty.
        val logTag = when (currentHolder.get()) {
            MessageDirection.REQUEST -> "request: "
            MessageDirection.RESPONSE -> "response: "
            else -> ""
        }

        val trimmed = jsonMessage.trim()
        if (trimmed.isNotEmpty()) {
            try {
                // Only text wrapped in braces or brackets is parsed, so {"a":1} is logged
                // pretty-printed on new lines while a header line is logged as it is.
                if ((trimmed.startsWith("{") && trimmed.endsWith("}")) ||
                    (trimmed.startsWith("[") && trimmed.endsWith("]"))
                ) {
                    val je = JsonParser().parse(trimmed)
                    val prettyJson = gson.toJson(je)
                    Logger.i("$logTag\n$prettyJson")
                } else {
                    Logger.i("$logTag$jsonMessage")
                }
            } catch (e: Exception) {
                Logger.i("$logTag$jsonMessage")
            }

            // A request's --> END line does not clear the direction; only the end of a response
            // does.
            if (jsonMessage.startsWith("<-- END HTTP")) {
                currentHolder.remove()
            }
        }
    }
}
