/*
 * Reads status, message and ETag from an OkHttp Response and builds request bodies, whether the
 * linked OkHttp has 3.x methods or 4.x properties. Direct access is tried first, and reflection
 * finds the method by name when it is missing at runtime. Failures are logged and return -1, an
 * empty string or null.
 */
package com.albeto.sdk.internalimpl

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import sdk.util.Logger

fun Response.getResponseCode(): Int {
    return try {
        code
    } catch (e: NoSuchMethodError) {
        try {
            val method = this::class.java.getMethod("code")
            method.invoke(this) as Int
        } catch (e: Exception) {
            Logger.e(e, "Failed to get response code via reflection.")
            -1
        }
    } catch (e: Exception) {
        Logger.e(e, "Failed to get response code.")
        -1
    }
}

/**
 * Always uses reflection; returns null when the header is absent, is not a String, or the lookup
 * fails.
 */
fun Response.getEtag(): String? {
    return try {
        val method = this::class.java.getMethod("header", String::class.java)
        method.invoke(this, "ETag") as? String
    } catch (e: Exception) {
        Logger.e(e, "Failed to get response header via reflection.")
        null
    }
}

@Suppress("DEPRECATION")
fun Response.getResponseMessage(): String {
    return try {
        message
    } catch (e: NoSuchMethodError) {
        try {
            val method = this::class.java.getMethod("message")
            method.invoke(this) as String
        } catch (e: Exception) {
            Logger.e(e, "Failed to get response message via reflection.")
            ""
        }
    } catch (e: Exception) {
        Logger.e(e, "Failed to get response message.")
        ""
    }
}

/**
 * The body holds the first bytesRead bytes of content, e.g. bytesRead 100 of an 8192-byte buffer
 * gives a 100-byte body.
 */
fun createRequestBody(
    content: ByteArray,
    bytesRead: Int
): RequestBody {
    return try {
        val method =
            RequestBody::class.java.getMethod(
                "create",
                MediaType::class.java,
                ByteArray::class.java,
                Int::class.javaPrimitiveType!!,
                Int::class.javaPrimitiveType!!
            )
        Logger.d("Creating RequestBody using OkHttp 3.x static method.")
        // The method is static, so the receiver is null; the media type is also null.
        method.invoke(null, null, content, 0, bytesRead) as RequestBody
    } catch (e: NoSuchMethodException) {
        Logger.d("Falling back to OkHttp 4.x-compatible RequestBody creation by copying array.")
        // copyOfRange throws if bytesRead exceeds content.size.
        val bytesToUpload = content.copyOfRange(0, bytesRead)
        bytesToUpload.toRequestBody()
    } catch (e: Exception) {
        Logger.e(e, "RequestBody creation failed, using emergency fallback.")
        val bytesToUpload = content.copyOfRange(0, bytesRead)
        bytesToUpload.toRequestBody()
    }
}
