// Stand-in, not the product: the recorder's Wi-Fi side. When the app opens the hotspot over BLE,
// the recorder offers its network to the phone (Robolectric's Wi-Fi and connectivity shadows:
// the connection info names its SSID, each network request is answered with onAvailable), dials the
// app's WebSocket server on loopback and speaks the Wi-Fi protocol: PDUs [u24 length][u8 version]
// [u16 type][u16 JSON length][JSON][binary], sealed with the BLE session keys when the BLE link is
// encrypted (ChaCha20-Poly1305, or AES-GCM when set), each behind a growing sequence number (an 881's
// own, the BLE link's on other models).
package standin

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo

class RecorderWifi(private val recorder: Recorder) {
    /** Seal Wi-Fi frames with AES-GCM instead of ChaCha20-Poly1305. */
    @Volatile var aes = false

    /** Leave one content chunk of the next file sync out, as a lost packet would. */
    @Volatile var dropChunkOnce = false

    /** End each file sync with an empty content frame that only carries the last mark. */
    @Volatile var emptyLastFrame = false

    /** Hold the reply to the next sync stop back, the running sync going on to its last frame, until the next sync request comes. */
    @Volatile var holdStopReply = false
    @Volatile private var stopHeld = false

    /** Request types the device reads but leaves unanswered. */
    @Volatile var unanswered = emptySet<Int>()

    /** The log the device hands out over Wi-Fi. */
    var log: ByteArray = "recorder log\n".repeat(500).toByteArray()

    @Volatile var open = false
        private set
    @Volatile private var client: WebSocketClient? = null
    @Volatile private var syncing = 0L
    @Volatile private var speedTest = false
    private var sendSeq = 0L
    private var lastSeq = -1L
    private var lastSent: ByteArray? = null

    /** Frames the app sent over Wi-Fi, decrypted: type and JSON. */
    val received = java.util.concurrent.CopyOnWriteArrayList<Pair<Int, JSONObject>>()

    val ssid: String
        get() = (if (recorder.portVersion >= 20 || recorder.serialNumber.startsWith("882")) "Albeto" else "ALBETO") +
            recorder.serialNumber.takeLast(4)
    val password: String get() = recorder.serialNumber.takeLast(8)

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Opens the hotspot: offers the network and dials the app's server until told to close. */
    fun start() {
        if (open) return
        open = true
        thread(isDaemon = true, name = "recorder-wifi") {
            val network = ShadowNetwork.newInstance(4242)
            val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) }
            val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            while (open) {
                shadowOf(wifi).setConnectionInfo(info)
                shadowOf(connectivity).networkCallbacks.toList().forEach { runCatching { it.onAvailable(network) } }
                if (client?.isOpen != true) dial()
                Thread.sleep(100)
            }
        }
    }

    /** Closes the hotspot, telling the app first. */
    fun stop() {
        if (!open) return
        open = false
        syncing = 0
        client?.let { ws ->
            if (ws.isOpen) send(4, JSONObject().put("reason", "closed"))
            ws.close()
        }
        client = null
    }

    private fun dial() {
        val ws = object : WebSocketClient(URI("ws://127.0.0.1:8081")) {
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) {}
            override fun onMessage(bytes: ByteBuffer) = receive(ByteArray(bytes.remaining()).also { bytes.get(it) })
            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                syncing = 0
                speedTest = false
            }
            override fun onError(ex: Exception) {}
        }
        if (!runCatching { ws.connectBlocking(1, java.util.concurrent.TimeUnit.SECONDS) }.getOrDefault(false)) return
        synchronized(this) {
            sendSeq = 0
            lastSeq = -1
            client = ws
        }
        val token = MessageDigest.getInstance("MD5").digest(recorder.serialNumber.toByteArray()).joinToString("") { "%02X".format(it) }
        send(2, JSONObject().put("token", token).put("sn", recorder.serialNumber).put("version", "V%04d".format(recorder.version))
            .put("pVer", recorder.portVersion))
        send(3, JSONObject().put("battery", recorder.battery).put("volume", recorder.battery).put("voltage", 4000)
            .put("charging", if (recorder.charging) 1 else 0))
    }

    private fun cipher(): AEADCipher = if (aes) GCMBlockCipher.newInstance(AESEngine.newInstance()) else ChaCha20Poly1305()

    private fun seal(encrypt: Boolean, data: ByteArray): ByteArray {
        val keys = recorder.sessionKeys()!!
        val cipher = cipher()
        cipher.init(encrypt, AEADParameters(KeyParameter(keys[0]), 128, keys[1], keys[2]))
        val out = ByteArray(cipher.getOutputSize(data.size))
        val length = cipher.processBytes(data, 0, data.size, out, 0)
        return out.copyOf(length + cipher.doFinal(out, length))
    }

    /**
     * Sends one PDU. A sealed frame whose ciphertext would read as a plain PDU type (200 or below
     * at bytes 4-5, which is how the app tells the two apart) is padded in its JSON and sealed again.
     */
    @Synchronized
    fun send(type: Int, json: JSONObject, binary: ByteArray = ByteArray(0)) {
        var pad = ""
        do {
            val body = (if (pad.isEmpty()) json else JSONObject(json.toString()).put("pad", pad)).toString().toByteArray()
            val size = 8 + body.size + binary.size
            val pdu = Recorder.le(size.toLong(), 3) + byteArrayOf(1) + Recorder.le(type.toLong(), 2) +
                Recorder.le(body.size.toLong(), 2) + body + binary
            val bytes = if (recorder.sessionKeys() == null) pdu else seal(true, Recorder.le(nextSeq(), 4) + pdu)
            lastSent = bytes
            pad += " "
        } while (recorder.sessionKeys() != null && Recorder.u16(bytes, 4) <= 200)
        runCatching { client?.send(lastSent) }
    }

    /** An 881 numbers its Wi-Fi frames from 1 on each connection; other models go on with the BLE link's numbers. */
    private fun nextSeq() = if (recorder.serialNumber.startsWith("881")) ++sendSeq else recorder.nextSeq()

    /** Sends the last frame again, bytes unchanged. */
    @Synchronized
    fun resendLast() {
        lastSent?.let { runCatching { client?.send(it) } }
    }

    private fun receive(bytes: ByteArray) {
        var pdu = bytes
        if (recorder.sessionKeys() != null) {
            val plain = runCatching { seal(false, bytes) }.getOrNull() ?: return
            val seq = Recorder.u32(plain, 0)
            if (seq <= lastSeq) return
            lastSeq = seq
            pdu = plain.copyOfRange(4, plain.size)
        }
        val type = Recorder.u16(pdu, 4)
        val json = JSONObject(String(pdu, 8, Recorder.u16(pdu, 6)))
        received += type to json
        if (type in unanswered) return
        when (type) {
            1 -> {
                val token = json.optString("token").trimEnd('0')
                val bound = recorder.boundToken?.trimEnd('0')
                val status = if (bound != null && (token.startsWith(bound) || bound.startsWith(token))) 0 else 1
                send(1, JSONObject().put("status", status).put("session", if (status == 0) "wifi-${System.nanoTime()}" else ""))
            }
            11 -> {
                val records = recorder.recordings.entries.fold(ByteArray(0)) { all, (session, audio) ->
                    all + Recorder.le(session, 4) + Recorder.le(audio.size.toLong(), 4) + Recorder.le(recorder.sceneOf(session).toLong(), 2)
                }
                send(11, JSONObject().put("status", 0).put("uid", json.optLong("uid")).put("count", recorder.recordings.size)
                    .put("offset", 0), records)
            }
            12 -> {
                if (stopHeld) {
                    stopHeld = false
                    send(15, JSONObject().put("status", 0))
                }
                sync(json.getLong("session"), json.optInt("start"), json.optInt("end"))
            }
            14 -> {
                val session = json.getLong("session")
                send(14, JSONObject().put("status", if (recorder.recordings.remove(session) != null) 0 else 1).put("session", session))
            }
            15 -> if (holdStopReply) {
                holdStopReply = false
                stopHeld = true
            } else {
                syncing = 0
                send(15, JSONObject().put("status", 0))
            }
            16 -> {
                val used = recorder.recordings.values.sumOf { it.size.toLong() }
                send(16, JSONObject().put("status", 0).put("total", Recorder.CAPACITY).put("free", Recorder.CAPACITY - used))
            }
            100 -> speedTest(json.optInt("operate") == 1, json.optInt("pack_size", 1024))
            101 -> thread(isDaemon = true) {
                log.toList().chunked(1024).forEachIndexed { i, part ->
                    send(101, JSONObject().put("offset", i * 1024).put("length", part.size), part.toByteArray())
                }
                send(101, JSONObject().put("offset", -1).put("length", 0))
            }
        }
    }

    /** Status (12), then the bytes from start to end in 4 KiB content frames (13), the last one marked. */
    private fun sync(session: Long, start: Int, end: Int) {
        val audio = recorder.recordings[session]
        if (audio == null) {
            send(12, JSONObject().put("status", 1).put("session", session))
            return
        }
        val to = if (end in 1..audio.size) end else audio.size
        send(12, JSONObject().put("status", 0).put("session", session).put("total", audio.size))
        syncing = session
        thread(isDaemon = true, name = "recorder-wifi-sync") {
            var offset = start
            while (offset < to && syncing == session) {
                val next = minOf(to, offset + 4096)
                val dropped = dropChunkOnce && offset > start && next < to
                if (dropped) dropChunkOnce = false else send(13, JSONObject().put("session", session).put("offset", offset)
                    .put("length", next - offset).put("last", if (next == to && !emptyLastFrame) 1 else 0), audio.copyOfRange(offset, next))
                offset = next
                Thread.sleep(2)
            }
            if (emptyLastFrame && syncing == session) {
                send(13, JSONObject().put("session", session).put("offset", to).put("length", 0).put("last", 1))
            }
        }
    }

    private fun speedTest(run: Boolean, size: Int) {
        speedTest = run
        if (!run) return
        thread(isDaemon = true, name = "recorder-wifi-speed") {
            var index = 0
            while (speedTest && index < 1000) {
                send(100, JSONObject().put("index", index++), ByteArray(size) { it.toByte() })
                Thread.sleep(2)
            }
        }
    }
}
