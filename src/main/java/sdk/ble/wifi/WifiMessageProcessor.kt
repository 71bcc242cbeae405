/*
 * Encodes requests and decodes responses for a Wi-Fi message protocol whose PDUs carry an 8-byte
 * little-endian header, a JSON body and, for some message types, binary data after the JSON. Each
 * request subclass supplies a type code and a JSON builder, and BaseWifiRequest.encode frames them
 * into bytes. Each response subclass supplies its expected type code, and BaseWifiResponse parses
 * the header and JSON in its constructor, throwing on short data or a type mismatch. Response
 * getters read JSON keys and fall back to defaults when a key, or the whole JSON, is missing. File
 * list and file content responses also slice the binary bytes that follow the JSON.
 */
package sdk.ble.wifi

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * Wi-Fi Message Processor
 * Each PDU: 8-byte little-endian header (3-byte overall size, 1-byte version,
 * 2-byte message type, 2-byte JSON length) followed by JSON content
 */
class WifiMessageProcessor {
    
    companion object {
        /**
         * Written as byte 3 of every encoded request header; parse stores the received version in
         * pduVersion but never compares it with this value.
         */
        const val PROTOCOL_VERSION = 0x01.toByte()
    }
    
    /**
     * Base class for all Wi-Fi requests
     */
    abstract class BaseWifiRequest {
        /**
         * Written as a 16-bit little-endian field at header offsets 4 and 5; responses must echo
         * the same code, because parse rejects any other.
         */
        abstract val requestType: Int
        /**
         * Every subclass implements this as a getter that builds a new JSONObject on each access,
         * so encode always serializes the current field values.
         */
        abstract val jsonData: JSONObject
        
        /**
         * Worked example: a 20-byte JSON body gives pduSize 28, so the PDU starts 1C 00 00 (size),
         * 01 (version), then the type as two bytes (01 00 for type 0x01), then 14 00 (JSON
         * length), followed by the 20 JSON bytes.
         */
        fun encode(): ByteArray {
            val jsonBytes = jsonData.toString().toByteArray(Charsets.UTF_8)
            // The size counts the header plus the JSON, but only its low 24 bits fit in the three
            // size bytes written below.
            val pduSize = 8 + jsonBytes.size
            
            val buffer = ByteBuffer.allocate(pduSize).order(ByteOrder.LITTLE_ENDIAN)
            
            // PDU overall size (3 bytes, little endian)
            buffer.put((pduSize and 0xFF).toByte())
            buffer.put(((pduSize shr 8) and 0xFF).toByte()) 
            buffer.put(((pduSize shr 16) and 0xFF).toByte())
            buffer.put(PROTOCOL_VERSION)
            // toShort keeps only the low 16 bits of the type code, and the JSON length on the next
            // line is truncated the same way.
            buffer.putShort(requestType.toShort())
            buffer.putShort(jsonBytes.size.toShort())
            
            // PDU content: Request parameters in JSON format
            buffer.put(jsonBytes)
            
            val result = buffer.array()
            android.util.Log.d("WifiMessageProcessor", "Encoded request type $requestType: ${result.joinToString("") { "%02X".format(it) }}")
            return result
        }
    }
    
    /**
     * Base class for all Wi-Fi responses  
     */
    abstract class BaseWifiResponse(data: ByteArray) {
        /**
         * Subclasses implement this as a getter with no backing field. That matters because parse
         * runs from the base init block, before subclass property initializers; a stored value
         * would still read 0 there and trigger the type-mismatch exception.
         */
        abstract val responseType: Int
        
        /**
         * pduSize and pduVersion are only stored for callers. Parsing bounds itself on jsonSize
         * and data.size alone.
         */
        var pduSize: Long = 0
        var pduVersion: Int = 0
        var jsonSize: Int = 0
        /**
         * Stays null when the JSON text fails to parse, so every subclass getter then returns its
         * default value.
         */
        var jsonObject: JSONObject? = null
        
        /**
         * Construction parses the bytes at once, so an invalid PDU throws IllegalArgumentException
         * from the subclass constructor and no object is created.
         */
        init {
            parse(data)
        }
        
        fun parse(data: ByteArray) {
            if (data.size < 8) {
                throw IllegalArgumentException("Data too short for header")
            }
            
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // Rebuilds the 3-byte size from the first three bytes, lowest byte first; each byte is
            // masked so a sign bit never spreads into the higher bits.
            pduSize = (buffer.get().toInt() and 0xFF or 
                      ((buffer.get().toInt() and 0xFF) shl 8) or
                      ((buffer.get().toInt() and 0xFF) shl 16)).toLong()
            pduVersion = buffer.get().toInt() and 0xFF
            // Read as a signed short. The type codes used in this file are all small positive
            // values, so the comparison below still matches.
            val messageType = buffer.short.toInt()
            // Masked to the 0..65535 range, so a length byte pair such as FF 7F cannot come out
            // negative.
            jsonSize = buffer.short.toInt() and 0xFFFF
            
            android.util.Log.d("WifiMessageProcessor", "Decoded header: size=$pduSize, version=$pduVersion, type=$messageType, jsonSize=$jsonSize")
            
            if (messageType != responseType) {
                throw IllegalArgumentException("Type mismatch: expected $responseType, got $messageType")
            }
            
            // Data longer than header plus JSON is accepted; file list and file content responses
            // rely on this for their trailing binary data.
            if (data.size < 8 + jsonSize) {
                throw IllegalArgumentException("Data too short for JSON content")
            }
            
            // Variable length part: Response parameters in JSON format
            val jsonBytes = ByteArray(jsonSize)
            System.arraycopy(data, 8, jsonBytes, 0, jsonSize)
            val jsonString = String(jsonBytes, Charsets.UTF_8)
            
            try {
                // A malformed body is only logged, not rethrown, so the object is still built with
                // a null jsonObject.
                jsonObject = JSONObject(jsonString)
                android.util.Log.d("WifiMessageProcessor", "Decoded JSON: $jsonString")
            } catch (e: org.json.JSONException) {
                android.util.Log.e("WifiMessageProcessor", "Failed to parse JSON: $jsonString", e)
            }
        }
    }
    
    // =================================================
    // Basic Functions Request Messages
    // =================================================
    
    /**
     * Handshake Request - 0x01
     */
    class HandshakeRequest(
        token: String
    ) : BaseWifiRequest() {
        
        override val requestType: Int = 0x01
        /**
         * padEnd only lengthens the token, so "abc" becomes "abc" followed by 29 '0' characters,
         * while a token of 32 or more characters is sent unchanged.
         */
        private val paddedToken = token.padEnd(32, '0') // Pad with zeros if needed
        /**
         * Captured once at construction, so encoding the same request object several times repeats
         * the same stamp.
         */
        private val stamp: Long = System.currentTimeMillis() / 1000
        
        override val jsonData: JSONObject
            get() = JSONObject().apply {
                put("token", paddedToken)
                put("stamp", stamp)  // unix timestamp in seconds
            }
    }
    
    /**
     * Handshake Response - 0x01
     */
    class HandshakeResponse(data: ByteArray) : BaseWifiResponse(data) {
        override val responseType: Int get() = 0x01
        
        /**
         * Returns -1 both when the key is absent and when the JSON failed to parse, so callers
         * cannot tell those cases apart from a device-sent -1.
         */
        val status: Int get() = jsonObject?.optInt("status", -1) ?: -1
        val sessionId: String get() = jsonObject?.optString("session", "") ?: ""
    }
    
    /**
     * Hello ACK Request - 0x02
     */
    class HelloAckRequest(token: String) : BaseWifiRequest() {
        
        override val requestType: Int = 0x02
        private val paddedToken = token.padEnd(32, '0') // Pad with zeros if needed
        
        override val jsonData: JSONObject
            get() = JSONObject().apply {
                put("token", paddedToken)
            }
    }
    
    /**
     * SayHello Response - 0x02
     */
    class SayHelloResponse(data: ByteArray) : BaseWifiResponse(data) {
        override val responseType: Int get() = 0x02
        
        val token: String get() = jsonObject?.optString("token", "") ?: ""
        val version: String get() = jsonObject?.optString("version", "") ?: ""
        val pVer: Int get() = jsonObject?.optInt("pVer", -1) ?: -1
        val deviceSn: String get() = jsonObject?.optString("sn", "") ?: ""
    }
    
    /**
     * Heartbeat pong Request - 0x03
     */
    class HeartbeatPongRequest : BaseWifiRequest() {
        
        override val requestType: Int = 0x03
        private val stamp: Long = System.currentTimeMillis() / 1000
        
        override val jsonData: JSONObject
            get() = JSONObject().apply {
                put("stamp", stamp)  // unix timestamp in seconds
            }
    }
    
    /**
     * Heartbeat ping Response - 0x03
     */
    class HeartbeatPingResponse(data: ByteArray) : BaseWifiResponse(data) {
        override val responseType: Int get() = 0x03
        
        /**
         * When jsonObject is null the comparison is null == 1, which is false, so a missing body
         * reads as not charging.
         */
        val isCharging: Boolean get() = jsonObject?.optInt("charging", 0) == 1  // 0 means not charging, 1 means charging
        val battery: Int get() = jsonObject?.optInt("battery", -1) ?: -1
        val voltage: Int get() = jsonObject?.optInt("voltage", -1) ?: -1
    }
    
    /**
     * WiFi Close Response - 0x04
     */
    class WifiCloseResponse(data: ByteArray) : BaseWifiResponse(data) {
        override val responseType: Int get() = 0x04
        
        val reason: String get() = jsonObject?.optString("reason", "") ?: ""
    }
    
    // =================================================
    // File Transfer Messages
    // =================================================
    
    /**
     * Get Records List Request - 0x0B
     */
    class GetFileListRequest(
        private val uid: Long,
        private val start: Long = 0L,
        private val isSingle: Boolean = false
    ) : BaseWifiRequest() {
        
        override val requestType: Int = 0x0B
        
        override val jsonData: JSONObject
            get() = JSONObject().apply {
                put("uid", uid)
                put("start", start)
                // The boolean is sent as the integer 1 or 0.
                put("single", if (isSingle) 1 else 0)
            }
    }
    
    /**
     * Files List Response - 0x0B
     * Binary data after the JSON: [sessionId(4 bytes) + fileSize(4 bytes) + scene(2 bytes)] for each file
     */
    class FileListResponse(private val originalData: ByteArray) : BaseWifiResponse(originalData) {
        override val responseType: Int get() = 0x0B
        
        val status: Int get() = jsonObject?.optInt("status", -1) ?: -1
        val uid: Long get() = jsonObject?.optLong("uid", 0L) ?: 0L
        val count: Int get() = jsonObject?.optInt("count", 0) ?: 0
        /**
         * Inside getSessions, a local variable named offset hides this property, so the binary
         * parsing there never reads this value.
         */
        val offset: Int get() = jsonObject?.optInt("offset", 0) ?: 0
        
        /**
         * Copies and parses the bytes after the JSON again on every call, and returns a new list
         * each time.
         */
        fun getSessions(): List<WifiFileInfo> {
            val files = mutableListOf<WifiFileInfo>()
            
            try {
                // Get binary data after JSON part
                val binaryStart = 8 + jsonSize  // After header + JSON
                val binaryLength = originalData.size - binaryStart
                
                if (binaryLength > 0) {
                    val binaryData = ByteArray(binaryLength)
                    System.arraycopy(originalData, binaryStart, binaryData, 0, binaryLength)
                    
                    // Parse binary file data
                    // Each file: sessionId(4 bytes) + fileSize(4 bytes) + scene(2 bytes)
                    var offset = 0
                    // Reads only complete 10-byte records and does not check the count field; for
                    // example 25 trailing bytes yield two records, and the last 5 bytes are
                    // ignored.
                    while (offset + 10 <= binaryLength) {
                        // Little-endian 32-bit value held in a signed Int, so a record with the
                        // top bit set yields a negative sessionId.
                        val sessionId = (binaryData[offset].toInt() and 0xFF) or
                                       ((binaryData[offset + 1].toInt() and 0xFF) shl 8) or
                                       ((binaryData[offset + 2].toInt() and 0xFF) shl 16) or
                                       ((binaryData[offset + 3].toInt() and 0xFF) shl 24)
                        
                        val fileSize = (binaryData[offset + 4].toInt() and 0xFF) or
                                      ((binaryData[offset + 5].toInt() and 0xFF) shl 8) or
                                      ((binaryData[offset + 6].toInt() and 0xFF) shl 16) or
                                      ((binaryData[offset + 7].toInt() and 0xFF) shl 24)
                        
                        val scene = (binaryData[offset + 8].toInt() and 0xFF) or
                                   ((binaryData[offset + 9].toInt() and 0xFF) shl 8)
                        
                        // If sessionId < 100, it's a log file: "log{sessionId}"
                        // Otherwise, treat as session timestamp
                        val fileName = if (sessionId < 100) {
                            "log${sessionId}"
                        } else {
                            // Uses the device's default locale and time zone, and builds a new
                            // formatter for each record. In the expression below, sessionId *
                            // 1000L is computed as Long, so converting seconds to milliseconds
                            // cannot overflow Int.
                            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", java.util.Locale.getDefault())
                            "${dateFormat.format(java.util.Date(sessionId * 1000L))}.opus"
                        }
                        
                        val wifiFile = WifiFileInfo(
                            sessionId = sessionId.toLong(),
                            fileName = fileName,
                            fileSize = fileSize.toLong(),
                            duration = 0, // Duration not available in binary protocol
                            timestamp = 0, // Timestamp is part of sessionId in binary protocol
                            scene = scene
                        )
                        
                        files.add(wifiFile)
                        offset += 10
                    }
                    
                    android.util.Log.d("FileListResponse", "Parsed ${files.size} files from binary data (${binaryLength} bytes)")
                }
            } catch (e: Exception) {
                // Any failure is logged, and the records collected before it are still returned.
                android.util.Log.e("FileListResponse", "Failed to parse file list binary data", e)
            }
            
            return files
        }
    }
    
    /**
     * File Sync Request - 0x0C
     */
    class FileSyncRequest(
        private val sessionId: Long,
        private val scene: Int,
        private val start: Int,
        private val end: Int
    ) : BaseWifiRequest() {
        
        override val requestType: Int = 0x0C
        
        override val jsonData: JSONObject
            get() = JSONObject().apply {
                // Sent under the key "session", the same key the sync and delete responses read
                // back.
                put("session", sessionId)
                put("scene", scene)
                put("start", start)
                put("end", end)
            }
    }
    
    /**
     * File Sync Status Response - 0x0C
     */
    class FileSyncStatusResponse(data: ByteArray) : BaseWifiResponse(data) {
        override val responseType: Int get() = 0x0C
        
        val status: Int get() = jsonObject?.optInt("status", -1) ?: -1
        val sessionId: Long get() = jsonObject?.optLong("session", 0L) ?: 0L
        val totalSize: Long get() = jsonObject?.optLong("total", 0L) ?: 0L       // file total size
    }
    
    /**
     * File Sync Content Response - 0x0D
     * Variable size: PDU header + JSON data + binary file data
     */
    class FileSyncContentResponse(data: ByteArray) : BaseWifiResponse(data) {
        override val responseType: Int get() = 0x0D
        
        val sessionId: Long get() = jsonObject?.optLong("session", 0L) ?: 0L
        val offset: Long get() = jsonObject?.optLong("offset", 0L) ?: 0L         // packet offset
        val size: Int get() = jsonObject?.optInt("length", 0) ?: 0               // packet size
        val isFinished: Boolean get() = jsonObject?.optInt("last", 0) == 1       // 0=not finished, 1=finished
        
        /**
         * Get the binary file data portion after PDU Header and JSON
         */
        fun getFileData(originalData: ByteArray): ByteArray {
            // The caller must pass the same bytes given to the constructor, because jsonSize comes
            // from that parse.
            val binaryStart = 8 + jsonSize  // Header(8) + JSON(n)
            val expectedBinarySize = originalData.size - binaryStart
            
            // Worked example: jsonSize 40 and a 1048-byte PDU leave 1000 binary bytes; they are
            // copied out only if the JSON "length" is also 1000, otherwise an empty array is
            // returned.
            if (expectedBinarySize <= 0 || expectedBinarySize != size) {
                return ByteArray(0)
            }
            
            val binaryData = ByteArray(expectedBinarySize)
            System.arraycopy(originalData, binaryStart, binaryData, 0, expectedBinarySize)
            return binaryData
        }
    }
    
    /**
     * File Delete Request - 0x0E
     */
    class FileDeleteRequest(
        private val sessionId: Long,
        private val scene: Int = 1
    ) : BaseWifiRequest() {
        
        /**
         * Shares code 0x0E with FileDeleteResponse, just as the other request and response pairs
         * in this file share one code.
         */
        override val requestType: Int = 0x0E
        
        override val jsonData: JSONObject
            get() = JSONObject().apply {
                put("session", sessionId)
                put("scene", scene)
            }
    }
    
    /**
     * File Delete Response - 0x0E
     */
    class FileDeleteResponse(data: ByteArray) : BaseWifiResponse(data) {
        override val responseType: Int get() = 0x0E
        
        val status: Int get() = jsonObject?.optInt("status", -1) ?: -1
        val sessionId: Long get() = jsonObject?.optLong("session", 0L) ?: 0L
    }
    
    // =================================================
    // General Response Messages
    // =================================================
    
    /**
     * Universal Error Response - 0x00
     */
    class UniversalErrorResponse(data: ByteArray) : BaseWifiResponse(data) {
        /**
         * Since parse enforces the type, callers must choose this class by checking the type bytes
         * at offsets 4 and 5 first; building it from a PDU of any other type throws.
         */
        override val responseType: Int get() = 0x00
        
        val errorCode: Int get() = jsonObject?.optInt("code", -1) ?: -1  // Error code
        val errorMessage: String get() = jsonObject?.optString("msg", "") ?: ""     // Error message
    }
}
