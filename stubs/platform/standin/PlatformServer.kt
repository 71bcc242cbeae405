// Stand-in, not the vendor's service: a small HTTPS server on 127.0.0.1 playing the recorder
// platform the SDK talks to (tokens, permissions, partner keys, serial-number signatures, device
// metadata and binding, workflows, presigned multipart upload, firmware versions and files).
// It does the work from the requests it receives; nothing in its answers is fixed in advance.
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PlatformServer : AutoCloseable {
    /** What the platform knows of an app registered on its developer console. */
    class App(val secret: String, val supportBase: Boolean, val supportDownload: Boolean)

    private class Token(val app: String, val kind: String, val expiresAt: Long)
    private class Upload(val fileType: String, val size: Long, val chunkSize: Long, val parts: MutableMap<Int, ByteArray> = ConcurrentHashMap())
    private class Firmware(val json: JsonObject, val bytes: ByteArray)

    private val gson = Gson()
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also { random.nextBytes(it) }
    private val apps = ConcurrentHashMap<String, App>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val users = ConcurrentHashMap.newKeySet<String>()
    private val userKeys = ConcurrentHashMap<String, Pair<String, String>>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val workflows = ConcurrentHashMap<String, JsonObject>()
    private val firmware = ConcurrentHashMap<String, Firmware>()

    /** Lifetime of the tokens issued from now on. */
    @Volatile
    var tokenLifetimeSeconds = 3600

    /** Chunk size handed out with presigned URLs. */
    @Volatile
    var chunkSize = 5L * 1024 * 1024

    /** Metadata accepted per serial number, as posted. */
    val metadata = ConcurrentHashMap<String, JsonObject>()

    /** Device bindings: sn_type/sn to owner. */
    val bindings = ConcurrentHashMap<String, String>()

    /** Completed uploads: file id to the file's bytes. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private val durations = ConcurrentHashMap<String, Long>()

    private val server = startHttpsServer(::route)

    /** host:port, the form initSdk's customDomain takes. */
    val domain: String get() = "127.0.0.1:${server.address.port}"
    val baseUrl: String get() = "https://$domain"

    fun registerApp(appKey: String, appSecret: String, supportBase: Boolean = true, supportDownload: Boolean = true) {
        apps[appKey] = App(appSecret, supportBase, supportDownload)
    }

    /** A user of a partner app, known by the access token the partner's login issued. */
    fun registerUser(userAccessToken: String) {
        users += userAccessToken
    }

    /** Publishes firmware for a device type and model; its download URL points at this server. */
    fun publishFirmware(snType: String, model: String, versionType: String, versionCode: String, versionNumber: String,
                        description: String, bytes: ByteArray) {
        val name = "$snType-$model-$versionNumber.bin"
        val json = JsonObject().apply {
            addProperty("type", snType)
            addProperty("model", model)
            addProperty("version_type", versionType)
            addProperty("version_code", versionCode)
            addProperty("version_number", versionNumber)
            addProperty("version_description", description)
            addProperty("is_force", false)
            addProperty("is_strong_guidance", false)
            addProperty("file_md5", md5(bytes))
            addProperty("download_url", "$baseUrl/firmware/$name")
        }
        firmware["$snType/$model/$versionType"] = Firmware(json, bytes)
        firmware[name] = Firmware(json, bytes)
    }

    override fun close() = server.stop(0)

    private fun route(x: HttpExchange) {
        val path = x.requestURI.path
        val parts = path.split('/').filter { it.isNotEmpty() }
        when {
            path == "/api/oauth/sdk-token" -> sdkToken(x)
            path == "/api/sdk/api-token" -> tokenFor(x, "sdk") { issue(it.app, "api", "api_token") }
            path == "/api/sdk/config" -> tokenFor(x, "sdk") { permissions(it.app) }
            path == "/api/sdk/latest-version" -> tokenFor(x, "sdk") { latestVersion(x) }
            parts.size == 2 && parts[0] == "firmware" -> firmware[parts[1]]?.let { x.reply(200, it.bytes) } ?: x.reply(404, "{}")
            path == "/api/devices/bind" || path == "/api/devices/unbind" -> apiCall(x) { binding(x, path.endsWith("/bind")) }
            path == "/api/workflows/submit" -> apiCall(x) { submit(x, it) }
            parts.size == 4 && parts[1] == "workflows" -> apiCall(x) { workflow(x, parts[2], parts[3]) }
            path == "/api/files/upload-s3/generate-presigned-urls" -> apiCall(x) { presign(x) }
            path == "/api/files/upload-s3/complete-upload" -> apiCall(x) { complete(x) }
            parts.size == 3 && parts[0] == "s3" -> putPart(x, parts[1], parts[2].toInt())
            path.startsWith("/developer/api/open/partner/sdk/") -> partner(x, parts.last())
            else -> x.reply(404, """{"detail":"Not Found"}""")
        }
    }

    private fun body(x: HttpExchange): JsonObject = JsonParser.parseString(x.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun bearer(x: HttpExchange): String? = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun valid(token: String?, kind: String): Token? =
        tokens[token ?: ""]?.takeIf { it.kind == kind && it.expiresAt > System.currentTimeMillis() }

    private fun issue(app: String, kind: String, field: String): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = Token(app, kind, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L)
        return """{"$field":"$token","token_type":"Bearer","expires_in":$tokenLifetimeSeconds}"""
    }

    private fun sdkToken(x: HttpExchange) {
        val credentials = runCatching { String(Base64.getDecoder().decode(bearer(x))) }.getOrNull()
        val key = credentials?.substringBefore(':')
        if (credentials == null || apps[key]?.secret != credentials.substringAfter(':')) {
            return x.reply(401, """{"detail":"invalid client credentials"}""")
        }
        x.reply(200, issue(key!!, "sdk", "sdk_token"))
    }

    /** Answers with body(token) when the Bearer token is a valid one of kind, else 401. */
    private fun tokenFor(x: HttpExchange, kind: String, body: (Token) -> String?) {
        val token = valid(bearer(x), kind) ?: return x.reply(401, """{"detail":"invalid or expired token"}""")
        body(token)?.let { x.reply(200, it) }
    }

    /** The platform API calls take the api token as the whole Authorization value. */
    private fun apiCall(x: HttpExchange, body: (Token) -> String?) {
        val token = valid(x.requestHeaders.getFirst("Authorization"), "api") ?: return x.reply(401, """{"detail":"invalid or expired token"}""")
        body(token)?.let { x.reply(200, it) }
    }

    private fun permissions(app: String): String {
        val registered = apps.getValue(app)
        return """{"permissions":{"isSupportBase":${registered.supportBase},"isSupportDownload":${registered.supportDownload}}}"""
    }

    private fun latestVersion(x: HttpExchange): String? {
        val query = x.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val snType = query["sn_type"]
        val model = query["model"]
        val versionType = query["version_type"]
        if (snType.isNullOrEmpty() || model.isNullOrEmpty() || versionType.isNullOrEmpty()) {
            x.reply(422, """{"detail":"sn_type, model and version_type are required"}""")
            return null
        }
        val published = firmware["$snType/$model/$versionType"] ?: run { x.reply(404, """{"detail":"no version"}"""); return null }
        return published.json.toString()
    }

    private fun binding(x: HttpExchange, bind: Boolean): String? {
        val request = body(x)
        val owner = request.get("owner_id")?.asString.orEmpty()
        val snType = request.get("sn_type")?.asString.orEmpty()
        val sn = request.get("sn")?.asString.orEmpty()
        if (owner.isEmpty() || snType.isEmpty() || sn.isEmpty()) {
            x.reply(422, """{"detail":"owner_id, sn_type and sn are required"}""")
            return null
        }
        val key = "$snType/$sn"
        val current = bindings[key]
        when {
            bind && current != null && current != owner -> { x.reply(409, """{"detail":"device is bound to another owner"}"""); return null }
            !bind && current != owner -> { x.reply(404, """{"detail":"device is not bound to this owner"}"""); return null }
            bind -> bindings[key] = owner
            else -> bindings.remove(key)
        }
        val battery = metadata[sn]?.getAsJsonObject("metadata")?.getAsJsonObject("config")?.get("battery")?.asInt ?: 0
        val version = metadata[sn]?.getAsJsonObject("metadata")?.get("version")?.asString.orEmpty()
        return JsonObject().apply {
            addProperty("id", md5(key.toByteArray()))
            addProperty("owner_id", owner)
            addProperty("type", snType)
            addProperty("sn", sn)
            addProperty("is_bind", bind)
            addProperty("name", sn)
            addProperty("model", snType)
            addProperty("version", version)
            addProperty("free_space", 0)
            addProperty("capacity", 0)
            addProperty("battery", battery)
            add("setting", JsonObject())
            addProperty("updated_at", java.time.Instant.now().toString())
        }.toString()
    }

    private fun submit(x: HttpExchange, token: Token): String? {
        val request = body(x)
        val submitted = request.getAsJsonArray("workflows")
        if (submitted == null || submitted.isEmpty) {
            x.reply(422, """{"detail":"workflows are required"}""")
            return null
        }
        val now = System.currentTimeMillis() / 1000
        val id = UUID.randomUUID().toString()
        val tasks = JsonArray()
        var transcript: String? = null
        for (workflow in submitted.map { it.asJsonObject }) {
            val type = workflow.get("task_type").asString
            val params = workflow.getAsJsonObject("task_params") ?: JsonObject()
            val result = when (type) {
                "audio_transcribe" -> transcribe(params).also { transcript = it.getAsJsonArray("segments")[0].asJsonObject.get("text").asString }
                "ai_summarize" -> summarize(params, transcript)
                else -> null
            }
            tasks.add(JsonObject().apply {
                addProperty("task_id", UUID.randomUUID().toString())
                addProperty("task_type", type)
                addProperty("status", if (result != null) "completed" else "failed")
                add("result", result ?: JsonObject().apply { addProperty("error", "unsupported task type $type") })
            })
        }
        val done = tasks.count { it.asJsonObject.get("status").asString == "completed" }
        val status = if (done == tasks.size()) "completed" else "failed"
        val fileId = submitted.firstNotNullOfOrNull { it.asJsonObject.getAsJsonObject("task_params")?.get("file_id")?.asString }.orEmpty()
        val record = JsonObject().apply {
            addProperty("id", id)
            addProperty("owner_id", token.app)
            addProperty("file_id", fileId)
            add("config", submitted)
            add("metadata_json", request.get("metadata") ?: JsonObject())
            addProperty("version", request.get("version")?.asString ?: "1.0")
            addProperty("status", status)
            addProperty("total_tasks", tasks.size())
            addProperty("completed_tasks", done)
            addProperty("start_time", now)
            addProperty("update_time", now)
            addProperty("end_time", now)
            add("tasks", tasks)
        }
        workflows[id] = record
        return record.deepCopy().apply { remove("tasks") }.toString()
    }

    /** A transcript of a file this platform holds: one segment over its length, naming what it heard. */
    private fun transcribe(params: JsonObject): JsonObject {
        val fileId = params.get("file_id")?.asString.orEmpty()
        val bytes = files[fileId]
        val seconds = (durations[fileId] ?: 0) / 1000.0
        val text = if (bytes == null) "no audio found for $fileId" else "${bytes.size} bytes of audio in $fileId"
        val speakers = if (params.get("diarization")?.asBoolean != false) "SPEAKER_00" else ""
        return JsonObject().apply {
            addProperty("status", if (bytes == null) 0.0 else 1.0)
            add("segments", gson.toJsonTree(listOf(mapOf("start" to 0.0, "end" to seconds, "text" to text, "speaker" to speakers))))
            add("embeddings", JsonObject())
        }
    }

    private fun summarize(params: JsonObject, transcript: String?): JsonObject {
        val language = params.get("language")?.asString ?: "en"
        val template = params.get("template_id")?.asString ?: "MEETING"
        val summary = transcript ?: "nothing to summarize"
        val header = mapOf("category" to template, "headline" to summary, "industryCategory" to "", "keywords" to emptyList<String>(),
            "languageCode" to language, "originalCategory" to template, "recommendQuestions" to emptyList<Any>(),
            "summaryId" to UUID.randomUUID().toString(), "summaryType" to template)
        val content = mapOf("ai_suggestion" to "", "arrangements" to emptyList<Any>(), "speaker_name_mapping" to emptyList<Any>(),
            "theme" to template, "topics" to listOf(mapOf("conclusion" to null, "description" to summary, "topic" to template)))
        val data = mapOf("ai_suggestion" to "", "contents" to listOf(content), "header" to header,
            "markdown" to "# $template\n\n$summary", "summary" to summary)
        return JsonObject().apply {
            addProperty("status", "completed")
            add("result", gson.toJsonTree(data))
        }
    }

    private fun workflow(x: HttpExchange, id: String, what: String): String? {
        val record = workflows[id] ?: run { x.reply(404, """{"detail":"no workflow $id"}"""); return null }
        val answer = JsonObject()
        val fields = if (what == "result") listOf("id", "status", "tasks")
        else listOf("id", "status", "total_tasks", "completed_tasks", "start_time", "update_time", "end_time")
        fields.forEach { answer.add(it, record.get(it)) }
        return answer.toString()
    }

    private fun presign(x: HttpExchange): String? {
        val request = body(x)
        val size = request.get("filesize")?.asLong ?: 0
        val type = request.get("filetype")?.asString.orEmpty()
        if (size <= 0 || type.isEmpty()) {
            x.reply(422, """{"detail":"filetype and a positive filesize are required"}""")
            return null
        }
        val uploadId = UUID.randomUUID().toString().replace("-", "")
        val chunk = chunkSize
        uploads[uploadId] = Upload(type, size, chunk)
        // S3 allows at most 10,000 parts in a multipart upload and rejects any part but the last
        // that is under 5 MiB; this count follows chunkSize with neither limit. At the default 5
        // MiB chunk, a 12 MiB file gives (12 + 5 − 1) / 5 = 3 parts, but a chunkSize of 1 KiB
        // would hand out 12,288.
        val count = ((size + chunk - 1) / chunk).toInt()
        // S3 presigned URLs carry an expiry and are refused after it. These signatures cover only
        // the upload id and part number, so a URL is accepted for as long as its upload stays in
        // uploads, which lasts until complete removes it.
        val parts = (1..count).map { mapOf("PartNumber" to it, "PresignedUrl" to "$baseUrl/s3/$uploadId/$it?X-Signature=${sign("$uploadId/$it")}") }
        return gson.toJson(mapOf("FileId" to "file-$uploadId", "UploadId" to uploadId, "Parts" to parts, "ChunkSize" to chunk))
    }

    private fun putPart(x: HttpExchange, uploadId: String, partNumber: Int) {
        val upload = uploads[uploadId]
        val signature = x.requestURI.query.orEmpty().substringAfter("X-Signature=", "")
        if (x.requestMethod != "PUT" || upload == null || signature != sign("$uploadId/$partNumber")) {
            return x.reply(403, "<Error><Code>AccessDenied</Code></Error>", "application/xml")
        }
        val bytes = x.requestBody.readBytes()
        upload.parts[partNumber] = bytes
        x.responseHeaders.set("ETag", "\"${md5(bytes)}\"")
        x.reply(200, ByteArray(0))
    }

    private fun complete(x: HttpExchange): String? {
        val request = body(x)
        val uploadId = request.get("upload_id")?.asString.orEmpty()
        val upload = uploads[uploadId]
        if (upload == null || request.get("file_id")?.asString != "file-$uploadId") {
            x.reply(404, """{"detail":"no such upload"}""")
            return null
        }
        val listed = request.getAsJsonArray("part_list")?.associate { part ->
            part.asJsonObject.let { it.get("PartNumber").asInt to it.get("ETag").asString }
        }.orEmpty()
        val stored = upload.parts.mapValues { "\"${md5(it.value)}\"" }
        if (listed != stored) {
            x.reply(400, """{"detail":"part list or ETags do not match the uploaded parts"}""")
            return null
        }
        val whole = upload.parts.toSortedMap().values.fold(ByteArray(0)) { all, part -> all + part }
        if (whole.size.toLong() != upload.size || request.get("file_md5")?.asString != md5(whole)) {
            x.reply(400, """{"detail":"file size or MD5 does not match"}""")
            return null
        }
        uploads.remove(uploadId)
        files["file-$uploadId"] = whole
        durations["file-$uploadId"] = request.get("duration")?.asLong ?: 0
        return "{}"
    }

    private fun partner(x: HttpExchange, call: String) {
        if (call == "metadata") {
            val request = body(x)
            val sn = request.get("sn")?.asString.orEmpty()
            val type = request.get("type")?.asString.orEmpty()
            val signature = x.requestHeaders.getFirst("X-Device-Signature")
            if (sn.isEmpty() || signature != sign("$type:$sn")) {
                return x.reply(403, """{"detail":"signature does not match the device"}""")
            }
            metadata[sn] = request
            return x.reply(200, """{"ok":true}""")
        }
        val user = bearer(x)
        if (user == null || user !in users) {
            return x.reply(401, """{"detail":"invalid user access token"}""")
        }
        when (call) {
            "gen-key" -> {
                val keys = userKeys.getOrPut(user) { newKeyPair() }
                x.reply(200, gson.toJson(mapOf("public_key" to keys.first, "private_key" to keys.second)))
            }
            "sn-sign", "sn-verify" -> {
                val request = body(x)
                val type = request.get("type")?.asString.orEmpty()
                val sn = request.get("sn")?.asString.orEmpty()
                if (type.isEmpty() || sn.isEmpty()) {
                    return x.reply(422, """{"detail":"type and sn are required"}""")
                }
                if (call == "sn-sign") {
                    x.reply(200, gson.toJson(mapOf("signature" to sign("$type:$sn"))))
                } else {
                    x.reply(200, gson.toJson(mapOf("is_valid" to (request.get("signature")?.asString == sign("$type:$sn")))))
                }
            }
            else -> x.reply(404, """{"detail":"Not Found"}""")
        }
    }

    private fun newKeyPair(): Pair<String, String> {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair()
        fun pem(kind: String, der: ByteArray) =
            "-----BEGIN $kind-----\n${Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)}\n-----END $kind-----\n"
        return pem("PUBLIC KEY", pair.public.encoded) to pem("PRIVATE KEY", pair.private.encoded)
    }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.toByteArray()))
    }

    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
