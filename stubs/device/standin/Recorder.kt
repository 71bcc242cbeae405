// Stand-in, not the product: a BLE voice recorder played through Robolectric's Bluetooth shadows.
// It advertises as the recorder does (manufacturer data with its project, firmware version, serial
// number and protocol version), accepts the GATT connection, reads each frame the app writes and
// answers with notifications built from its own state: the recordings it holds (tones as 16 kHz
// Opus, 32 kbit/s per channel: raw 20 ms frames, or Ogg Opus with 60 ms packets; end-to-end
// encrypted for the paired user on request), storage, battery and charging, recording, settings,
// name and Wi-Fi entries. From protocol version 20 the link is encrypted: the app's public key arrives in
// chunks, the device answers with a session key wrapped in it, and every later frame is
// ChaCha20-Poly1305 sealed with a growing sequence number.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import com.torsatec.penblesdk.utils.OggUtils
import com.torsatec.penblesdk.utils.OpusUtils
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import kotlin.concurrent.thread
import kotlin.math.sin
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.robolectric.Shadows.shadowOf

class Recorder(
    /** The first three characters name the model (881, 882): 16 characters for an 881 or 888, 12 for others. */
    val serialNumber: String,
    val address: String = "C0:FF:EE:00:00:01",
    /** Firmware version, a 24-bit number; a firmware update replaces it. */
    version: Int = 0x010203,
    /**
     * Protocol version: 20 and above encrypt the link. 0 advertises the serial number as its
     * UTF-8 text, which carries no version; others advertise it as 8 bytes and the version
     * after it.
     */
    val portVersion: Int = 9,
    /** 1 or 2: the channels it records. */
    val channels: Int = 1,
    /** Whether it stores its recordings as Ogg Opus rather than raw frames. */
    val ogg: Boolean = false,
) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(address)

    @Volatile var version = version
        private set

    /** The status it answers a firmware push with (0 accepts it). */
    @Volatile var firmwareStatus = 0
    /**
     * Asked for the check of a pushed image the first time, it drops what it has and asks for the
     * whole image again instead, answering no check until it has it all.
     */
    @Volatile var askAgainOnce = false
    private var askedAgain = false
    /** Its upgrade result after a complete firmware transfer, or null when it never reports one. */
    @Volatile var upgradeResult: Int? = 0
    /** The firmware being received: its bytes, uid, CRC and version. */
    private var firmware: ByteArray? = null
    private var firmwareUid = 0L
    private var firmwareCrc = 0
    private var firmwareVersion = 0
    private var firmwareReceived = 0

    /** Recordings by session id (their start, in seconds): raw Opus frames. */
    val recordings = ConcurrentSkipListMap<Long, ByteArray>()
    private val scenes = ConcurrentHashMap<Long, Int>()
    private val lengths = ConcurrentHashMap<Long, Int>()

    @Volatile var battery = 80
        private set
    @Volatile var charging = false
        private set
    /** The user token the device is bound to; null when unbound. */
    @Volatile var boundToken: String? = null
    @Volatile var deviceToken: String? = null
        private set
    val settings = ConcurrentHashMap<Int, Long>()
    @Volatile var name = DEFAULT_NAME
        private set
    @Volatile var active = false
        private set
    @Volatile var wifiOpen = false
        private set
    /** Wi-Fi networks for sync, by index: ssid and password. */
    val wifiEntries = ConcurrentSkipListMap<Long, Pair<String, String>>()
    private val wifiTests = ConcurrentHashMap<Long, LongArray>()
    @Volatile var recordingSession: Long? = null
        private set
    @Volatile var paused = false
        private set
    private var recordingScene = 0
    private var recordedSeconds = 0L
    private var runningSince = 0L
    private var clockOffset = 0L

    /** Its Wi-Fi hotspot and the transfer protocol spoken there. */
    val wifi = RecorderWifi(this)

    /** Frames the app wrote, as the device read them (decrypted). */
    val received = CopyOnWriteArrayList<ByteArray>()

    /** false: writes are lost on the air (never acknowledged, never read). */
    @Volatile var acknowledgeWrites = true
    private var held: MutableList<ByteArray>? = null

    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "recorder-$serialNumber").apply { isDaemon = true } }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private lateinit var notifyChar: BluetoothGattCharacteristic
    private lateinit var batteryChar: BluetoothGattCharacteristic
    /** The app has switched battery notifications on. */
    val notifying get() = ready
    @Volatile private var ready = false
    @Volatile private var stopSync = false

    private val random = SecureRandom()
    private var key: ByteArray? = null
    private var nonce: ByteArray? = null
    private var salt: ByteArray? = null
    private var sendSeq = 0L
    private var lastSeq = -1L
    private val chunks = sortedMapOf<Int, ByteArray>()
    private var lastSent: ByteArray? = null

    init {
        resetSettings()
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        val start = 1_700_000_000L
        listOf(2, 3, 4).forEachIndexed { i, seconds -> record(start + i * 3600L, seconds, scene = i + 1) }
    }

    // ------------------------------------------------------------------ the user's side of the device

    /** The public key of the user who paired over the encrypted link. */
    @Volatile var userPublicKey: String? = null
        private set

    /**
     * Adds a recording of seconds of a tone at pitch(sessionId) (twice that on the right channel),
     * encrypted end to end for the paired user when asked; returns its bytes.
     */
    fun record(sessionId: Long, seconds: Int, scene: Int = 1, encrypted: Boolean = false): ByteArray {
        val frames = opus(seconds, pitch(sessionId), channels)
        var audio = if (ogg) oggOpus(frames, channels) else frames.fold(ByteArray(0)) { all, frame -> all + frame }
        if (encrypted) audio = e2ee(audio, userPublicKey ?: error("no user has paired over the encrypted link"))
        recordings[sessionId] = audio
        scenes[sessionId] = scene
        lengths[sessionId] = seconds
        return audio
    }

    /** The record button: starts a recording, or stops the one running; the app hears of it. */
    fun pressRecordButton() = worker.execute {
        val session = recordingSession
        if (session == null) send(frame(20, startRecording(1))) else send(frame(23, stopRecording()))
    }

    fun setBattery(level: Int, charging: Boolean) = worker.execute {
        val changed = charging != this.charging
        battery = level
        this.charging = charging
        if (!ready) return@execute
        synchronized(this) {
            batteryChar.value = byteArrayOf(level.toByte())
            app?.onCharacteristicChanged(gatt, batteryChar)
        }
        if (changed) send(frame(9, byteArrayOf(if (charging) 1 else 0, level.toByte())))
    }

    /** The device drops the link; a status other than 0 is the phone stack's error, such as 133. */
    fun disconnect(status: Int = BluetoothGatt.GATT_SUCCESS) = worker.execute {
        gatt?.let { if (status == BluetoothGatt.GATT_SUCCESS) shadowOf(it).notifyDisconnection(address)
            else shadowOf(it).gattCallback.onConnectionStateChange(it, status, BluetoothProfile.STATE_DISCONNECTED) }
    }

    /** Replies are kept back from now on, until releaseReplies. */
    @Synchronized
    fun holdReplies() {
        held = mutableListOf()
    }

    @Synchronized
    fun releaseReplies(reversed: Boolean) {
        val frames = held ?: return
        held = null
        (if (reversed) frames.reversed() else frames).forEach { deliver(it) }
    }

    /** Sends the last notification again, bytes unchanged (as a replaying attacker would). */
    @Synchronized
    fun resendLast() {
        val bytes = lastSent ?: return
        notifyChar.value = bytes
        app?.onCharacteristicChanged(gatt, notifyChar)
    }

    /** The next number of the link's sealed frames, which the Wi-Fi frames of models other than 881 go on with. */
    @Synchronized
    internal fun nextSeq() = ++sendSeq

    /** The BLE session's key, nonce and salt; null on a plain link. */
    internal fun sessionKeys(): List<ByteArray>? = key?.let { listOf(it, nonce!!, salt!!) }

    internal fun sceneOf(session: Long) = scenes[session] ?: 0

    // ------------------------------------------------------------------ advertising

    /**
     * Advertising manufacturer data: [2][project u16][4]['V'][version u24][n][serial number]..., as BlePackageUtils
     * reads it: the protocol version follows a 0 after the 8 serial-number bytes of an 881 or 888, and the 6 bytes
     * of other models directly.
     */
    private fun manufacturerData(): ByteArray {
        val project = serialNumber.take(3).toInt()
        val head = byteArrayOf(2, project.toByte(), (project shr 8).toByte(), 4, 'V'.code.toByte()) + le(version.toLong(), 3)
        if (portVersion == 0) {
            val sn = serialNumber.toByteArray()
            return head + byteArrayOf(sn.size.toByte()) + sn + byteArrayOf(1, 0)
        }
        val sn = serialNumber.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val gap = if (project == 881 || project == 888) byteArrayOf(0) else ByteArray(0)
        return head + byteArrayOf(sn.size.toByte()) + sn + gap + le(portVersion.toLong(), 2) + byteArrayOf(1, 0)
    }

    /** Sends one advertisement to each scan in progress; false when nothing is scanning. */
    fun advertise(): Boolean {
        val data = manufacturerData()
        val name = "Recorder".toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name +
            byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), MANUFACTURER.toByte(), (MANUFACTURER shr 8).toByte()) + data
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -48, SystemClock.elapsedRealtimeNanos())
        val scans = shadowOf(adapter.bluetoothLeScanner).activeScans
        scans.forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return scans.isNotEmpty()
    }

    // ------------------------------------------------------------------ the GATT link

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        fun characteristic(uuid: UUID, properties: Int) = BluetoothGattCharacteristic(uuid, properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        notifyChar = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        service.addCharacteristic(characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE))
        service.addCharacteristic(notifyChar)
        val batteryService = BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        batteryChar = characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        batteryService.addCharacteristic(batteryChar)
        shadow.addDiscoverableService(service)
        shadow.addDiscoverableService(batteryService)
        shadow.allowCharacteristicNotification(notifyChar)
        shadow.allowCharacteristicNotification(batteryChar)
        app = shadow.gattCallback
        shadow.setGattCallback(Link())
        this.gatt = gatt
        endSession()
        worker.schedule({ shadow.notifyConnection(address) }, 50, TimeUnit.MILLISECONDS)
    }

    private fun endSession() {
        ready = false
        stopSync = true
        key = null
        nonce = null
        salt = null
        sendSeq = 0
        lastSeq = -1
        chunks.clear()
    }

    /** Stands between the phone's GATT and the app: passes everything on and reads the writes. */
    private inner class Link : BluetoothGattCallback() {
        @Volatile private var up = false

        /** Like the phone's stack, reports a disconnection once: disconnecting a link that is down does nothing. */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!up) return
                worker.execute { endSession() }
            }
            up = newState == BluetoothProfile.STATE_CONNECTED
            app?.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app!!.onServicesDiscovered(gatt, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app!!.onMtuChanged(gatt, mtu, status)
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app!!.onReadRemoteRssi(gatt, rssi, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.characteristic.uuid == BATTERY_LEVEL) ready = true
            app?.onDescriptorWrite(gatt, descriptor, status)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (!acknowledgeWrites) return
            val bytes = characteristic.value.copyOf()
            app?.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid == WRITE) worker.execute { receive(bytes) }
        }
    }

    @Synchronized
    private fun send(frame: ByteArray) {
        held?.let { it += frame; return }
        deliver(frame)
    }

    @Synchronized
    private fun deliver(frame: ByteArray) {
        val k = key
        val bytes = if (k == null) frame else seal(true, le(nextSeq(), 4) + frame)
        lastSent = bytes
        notifyChar.value = bytes
        app?.onCharacteristicChanged(gatt, notifyChar)
    }

    private fun seal(encrypt: Boolean, data: ByteArray, k: ByteArray = key!!, n: ByteArray = nonce!!, s: ByteArray = salt!!): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(k), 128, n, s))
        val out = ByteArray(cipher.getOutputSize(data.size))
        val length = cipher.processBytes(data, 0, data.size, out, 0)
        return out.copyOf(length + cipher.doFinal(out, length))
    }

    private fun receive(bytes: ByteArray) {
        var frame = bytes
        if (key != null) {
            val plain = runCatching { seal(false, bytes) }.getOrNull() ?: return
            val seq = u32(plain, 0)
            if (seq <= lastSeq) return
            lastSeq = seq
            frame = plain.copyOfRange(4, plain.size)
        }
        received += frame
        val head = u16(frame, 0)
        val pre = head == 0xFE10 || head == 0xFE20
        // Only the handshake of its own protocol version is answered.
        if (key == null && pre != portVersion >= 20) return
        when {
            pre -> preHandshake(frame, head == 0xFE20)
            frame[0].toInt() == 1 -> command(u16(frame, 1), frame)
            frame[0].toInt() == 3 -> firmwareData(frame)
        }
    }

    /** The chunks [u16 type][count][index][payload] carry [token length][token][public key PEM]. */
    private fun preHandshake(frame: ByteArray, clear: Boolean) {
        chunks[frame[3].toInt()] = frame.copyOfRange(4, frame.size)
        if (chunks.size < frame[2]) return
        val config = chunks.values.fold(ByteArray(0)) { all, part -> all + part }
        chunks.clear()
        val tokenLength = config[0].toInt()
        val pem = String(config, 1 + tokenLength, config.size - 1 - tokenLength, Charsets.US_ASCII)
        if (clear) boundToken = null
        userPublicKey = pem
        send(le(0xFE11, 2) + byteArrayOf(0))
        val k = ByteArray(32).also { random.nextBytes(it) }
        val n = ByteArray(12).also { random.nextBytes(it) }
        val s = ByteArray(12).also { random.nextBytes(it) }
        val wrapped = rsa(pem, k + n + s + seal(true, TRAILER.toByteArray(), k, n, s))
        val parts = wrapped.toList().chunked(180)
        parts.forEachIndexed { i, part -> send(le(0xFE12, 2) + byteArrayOf(parts.size.toByte(), i.toByte()) + part.toByteArray()) }
        key = k
        nonce = n
        salt = s
    }

    // ------------------------------------------------------------------ commands

    private fun frame(cmd: Int, payload: ByteArray = ByteArray(0)) = byteArrayOf(1) + le(cmd.toLong(), 2) + payload

    private fun reply(cmd: Int, payload: ByteArray = ByteArray(0)) = send(frame(cmd, payload))

    private fun clock() = System.currentTimeMillis() / 1000 + clockOffset

    private fun command(cmd: Int, f: ByteArray) {
        when (cmd) {
            1 -> handshake(f)
            2 -> reply(2, "SSN$serialNumber".toByteArray().copyOf(56) + byteArrayOf('V'.code.toByte()) + le(version.toLong(), 3))
            3 -> reply(3, state())
            4 -> {
                clockOffset = u32(f, 3) - System.currentTimeMillis() / 1000
                reply(4, le(clock(), 4) + byteArrayOf(f[7], 0))
            }
            5 -> {
                boundToken = null
                if (f[3].toInt() == 1) recordings.clear()
                reply(5, byteArrayOf(0))
                worker.schedule({ gatt?.let { shadowOf(it).notifyDisconnection(address) } }, 100, TimeUnit.MILLISECONDS)
            }
            6 -> {
                val used = recordings.values.sumOf { it.size.toLong() }
                val seconds = recordings.keys.sumOf { (lengths[it] ?: 0).toLong() }
                reply(6, le(CAPACITY - used, 8) + le(CAPACITY, 8) + le(seconds, 8))
            }
            7 -> {
                resetSettings()
                reply(7)
            }
            8 -> setting(f)
            9 -> reply(9, byteArrayOf(if (charging) 1 else 0, battery.toByte()))
            10 -> {
                wifiOpen = true
                reply(10, byteArrayOf(0) + f.copyOfRange(4, f.size).copyOf(8))
                wifi.start()
            }
            13 -> {
                wifiOpen = false
                reply(13, byteArrayOf(0))
                wifi.stop()
            }
            20 -> reply(20, startRecording(f[3].toInt()))
            21 -> {
                if (recordingSession != null && !paused) {
                    recordedSeconds += clock() - runningSince
                    paused = true
                }
                reply(21, le(u32(f, 3), 4) + byteArrayOf(0, 1) + le(recordedSeconds * BYTES_PER_SECOND * channels, 4))
            }
            22 -> {
                if (recordingSession != null && paused) {
                    paused = false
                    runningSince = clock()
                }
                reply(22, le(u32(f, 3), 4) + le(recordedSeconds * BYTES_PER_SECOND * channels, 4) + byteArrayOf(0, recordingScene.toByte()) +
                    le(recordingSession ?: 0, 4))
            }
            23 -> reply(23, stopRecording())
            26 -> fileList(u32(f, 3), u32(f, 7))
            28 -> sync(u32(f, 3), u32(f, 7), u32(f, 11))
            30 -> {
                stopSync = true
                reply(30)
            }
            31 -> {
                val session = u32(f, 3)
                val deleted = recordings.remove(session) != null
                reply(31, le(session, 4) + byteArrayOf(if (deleted) 0 else 1))
            }
            50 -> {
                val uid = u32(f, 3)
                val status = if (recordingSession != null) 7 else firmwareStatus
                reply(50, le(uid, 4) + le(status.toLong(), 2))
                if (status == 0) {
                    firmware = ByteArray(u32(f, 15).toInt())
                    firmwareUid = uid
                    firmwareVersion = (u32(f, 12) and 0xFFFFFF).toInt()
                    firmwareCrc = u16(f, 19)
                    firmwareReceived = 0
                    reply(52, le(uid, 4) + le(0, 4) + le(firmware!!.size.toLong(), 4))
                }
            }
            51 -> if (u32(f, 3) == firmwareUid) {
                // 1: the app cancels; 2: the app has sent everything and asks for the check.
                if (f[7].toInt() == 2 && askAgainOnce) {
                    askAgainOnce = false
                    askedAgain = true
                    firmware = ByteArray(firmware!!.size)
                    reply(52, le(firmwareUid, 4) + le(0, 4) + le(firmware!!.size.toLong(), 4))
                } else if (f[7].toInt() != 2 || !askedAgain || firmwareIntact()) {
                    askedAgain = false
                    if (f[7].toInt() == 2) reply(51, le(firmwareUid, 4) + byteArrayOf(if (firmwareIntact()) 0 else 1))
                    firmware = null
                }
            }
            104 -> {
                recordings.clear()
                reply(104, byteArrayOf(0))
            }
            107 -> {
                name = String(f, 3, f.size - 3).trimEnd('\u0000')
                reply(108, name.toByteArray() + byteArrayOf(0))
            }
            109 -> {
                active = f[3].toInt() == 1
                reply(109, byteArrayOf(1))
            }
            120 -> {
                val index = u32(f, 3)
                val (ssid, password) = (wifiEntries[index] ?: ("" to "")).let { it.first.toByteArray() to it.second.toByteArray() }
                reply(120, le(index, 4) + byteArrayOf(ssid.size.toByte()) + ssid.copyOf(32) +
                    byteArrayOf(password.size.toByte()) + password.copyOf(32))
            }
            121 -> {
                val ssid = String(f, 9, f[8].toInt())
                val password = String(f, 42, f[41].toInt())
                wifiEntries[u32(f, 4)] = ssid to password
                reply(121, byteArrayOf(0))
            }
            122 -> reply(122, byteArrayOf(wifiEntries.size.toByte()) + wifiEntries.keys.fold(ByteArray(0)) { all, i -> all + le(i, 4) })
            123 -> {
                val index = u32(f, 3)
                val start = clock()
                wifiTests[index] = longArrayOf(start, if (wifiEntries.containsKey(index)) 0 else 1, start + 1)
                reply(123, le(start, 4))
            }
            124 -> {
                val test = wifiTests[u32(f, 3)] ?: longArrayOf(0, 2, 0)
                reply(124, le(test[0], 4) + byteArrayOf(test[1].toByte()) + le(test[2], 4))
            }
            125 -> {
                val indices = (0 until f[3]).map { u32(f, 4 + it * 4) }
                val all = indices.all { wifiEntries.remove(it) != null }
                reply(125, byteArrayOf(if (all) 0 else 1))
            }
            130 -> {
                deviceToken = f.copyOfRange(3, f.size).dropLastWhile { it.toInt() == 0 }.joinToString("") { "%02x".format(it) }
                reply(130, serialNumber.takeLast(8).toByteArray())
            }
        }
    }

    /** [2][sub type][option, from version 3][key, 16 or from version 9 32 characters]; option 1 clears the binding. */
    private fun handshake(f: ByteArray) {
        val option = if (portVersion >= 3) f[5].toInt() else 0
        val token = String(f, if (portVersion >= 3) 6 else 5, f.size - if (portVersion >= 3) 6 else 5, Charsets.US_ASCII)
        if (option == 1) boundToken = null
        val status = when {
            recordingSession != null -> 2
            boundToken != null && boundToken != token -> 1
            else -> 0
        }
        if (status == 0) boundToken = token
        reply(1, byteArrayOf(status.toByte()) + le(portVersion.toLong(), 2) +
            byteArrayOf(0, 0, channels.toByte(), 1, 0, if (ogg) 1 else 0, 'V'.code.toByte()) +
            le(version.toLong(), 3))
    }

    private fun setting(f: ByteArray) {
        val item = u16(f, 4)
        if (f[3].toInt() == 2) settings[item] = u32(f, 6)
        reply(8, le(item.toLong(), 2) + le(settings[item] ?: 0, 4))
    }

    private fun resetSettings() {
        settings.clear()
        settings[MIC_GAIN] = 5
        settings[AUTO_SYNC] = 0
        name = DEFAULT_NAME
        wifiEntries.clear()
        wifiTests.clear()
    }

    private fun firmwareIntact() = firmware?.let { crc16(it, 0, it.size) == firmwareCrc } ?: false

    /**
     * A firmware data frame, in either form the app sends: [3][offset u32][size u8][data]
     * (answered, once complete, with the device's own check (51) and upgrade result (50), after
     * which it restarts into the new version), or [3][uid u32][end u32][mode][xor][size u8][data].
     */
    private fun firmwareData(f: ByteArray) {
        val image = firmware ?: return
        if (f.size == 6 + (f[5].toInt() and 0xFF)) {
            f.copyInto(image, u32(f, 1).toInt(), 6)
            firmwareReceived = maxOf(firmwareReceived, u32(f, 1).toInt() + f.size - 6)
            if (firmwareReceived < image.size) return
            val intact = firmwareIntact()
            reply(51, le(firmwareUid, 4) + byteArrayOf(if (intact) 0 else 1))
            val result = upgradeResult ?: return
            if (!intact) return
            worker.schedule({
                reply(50, le(firmwareUid, 4) + byteArrayOf(result.toByte()) + byteArrayOf('V'.code.toByte()) + le(firmwareVersion.toLong(), 3))
                if (result == 0) version = firmwareVersion
                firmware = null
            }, 100, TimeUnit.MILLISECONDS)
            worker.schedule({ gatt?.let { shadowOf(it).notifyDisconnection(address) } }, 400, TimeUnit.MILLISECONDS)
        } else if (f.size >= 12 && f.size == 12 + (f[11].toInt() and 0xFF)) {
            val end = u32(f, 5).toInt()
            f.copyInto(image, end - (f.size - 12), 12)
        }
    }

    private fun state(): ByteArray {
        val session = recordingSession
        val code = if (session == null) 0 else 1
        val state = if (session != null && !paused) 0x1003L else 0
        return le(state, 4) + byteArrayOf(0, code.toByte(), 0, recordingScene.toByte()) + le(session ?: 0, 4) + byteArrayOf(0, 0, 0)
    }

    private fun startRecording(scene: Int): ByteArray {
        if (recordingSession != null) return le(recordingSession!!, 4) + le(0, 4) + byteArrayOf(1, scene.toByte()) + le(0, 4)
        val session = maxOf(clock(), (recordings.keys.maxOrNull() ?: 0) + 1)
        recordingSession = session
        recordingScene = scene
        recordedSeconds = 0
        runningSince = session
        paused = false
        return le(session, 4) + le(0, 4) + byteArrayOf(0, scene.toByte()) + le(session, 4)
    }

    private fun stopRecording(): ByteArray {
        val session = recordingSession ?: return le(0, 4) + byteArrayOf(1, 0) + le(0, 4)
        if (!paused) recordedSeconds += clock() - runningSince
        recordingSession = null
        val audio = record(session, maxOf(1, recordedSeconds.toInt()), recordingScene)
        return le(session, 4) + byteArrayOf(0, 1) + le(audio.size.toLong(), 4)
    }

    /** Frames [uid u32][totals u16][count u8] + entries [session u32][size u32][scene u16], from session start on. */
    private fun fileList(uid: Long, start: Long) {
        val listed = recordings.tailMap(start, true).entries.toList()
        val pages = listed.chunked(16).ifEmpty { listOf(emptyList()) }
        for (page in pages) {
            val entries = page.fold(ByteArray(0)) { all, (session, audio) ->
                all + le(session, 4) + le(audio.size.toLong(), 4) + le((scenes[session] ?: 0).toLong(), 2)
            }
            reply(26, le(uid, 4) + le(listed.size.toLong(), 2) + byteArrayOf(page.size.toByte()) + entries)
        }
    }

    /** Head (28), the bytes from start to end as [2][offset u32][data] frames, tail (29) with their CRC-16/CCITT-FALSE. */
    private fun sync(session: Long, start: Long, end: Long) {
        val audio = recordings[session]
        if (audio == null) return reply(28, le(session, 4) + byteArrayOf(1))
        reply(28, le(session, 4) + byteArrayOf(0))
        stopSync = false
        thread(isDaemon = true, name = "recorder-sync") {
            val to = minOf(end, audio.size.toLong()).toInt()
            var offset = start.toInt()
            while (offset < to && !stopSync) {
                val next = minOf(to, offset + 200)
                send(byteArrayOf(2) + le(offset.toLong(), 4) + audio.copyOfRange(offset, next))
                offset = next
                Thread.sleep(1)
            }
            if (!stopSync) reply(29, le(session, 4) + le(crc16(audio, start.toInt(), to).toLong(), 2))
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("00002bb0-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("00002bb1-0000-1000-8000-00805f9b34fb")
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val MANUFACTURER = 0x0A1B
        const val TRAILER = "VENDOR.EXAMPLE"
        const val DEFAULT_NAME = "Recorder"
        const val MIC_GAIN = 0x14
        const val AUTO_SYNC = 0x1A
        const val CAPACITY = 32L shl 30
        /** 80-byte Opus frames every 20 ms, per channel. */
        const val BYTES_PER_SECOND = 4000L

        fun le(value: Long, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }
        fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
        fun u32(b: ByteArray, at: Int) = (0 until 4).fold(0L) { v, i -> v or ((b[at + i].toLong() and 0xFF) shl (8 * i)) }

        fun crc16(data: ByteArray, from: Int, to: Int): Int {
            var crc = 0xFFFF
            for (i in from until to) {
                crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            return crc and 0xFFFF
        }

        /** The tone a recording made at sessionId holds (left channel), in Hz. */
        fun pitch(sessionId: Long) = 220.0 + (sessionId % 7) * 55

        /** seconds of a tone as 20 ms Opus frames: 16 kHz, CBR 32 kbit/s per channel (80 bytes each). */
        fun opus(seconds: Int, frequency: Double, channels: Int): List<ByteArray> {
            val codec = OpusUtils.getInstance()
            val encoder = codec.createEncoder(16000, channels, 5)
            val packet = ByteArray(400 * channels)
            val frames = (0 until seconds * 50).map { frame ->
                val pcm = ShortArray(320 * channels) {
                    val t = (frame * 320 + it / channels) / 16000.0
                    (8000 * sin(2 * Math.PI * frequency * (1 + it % channels) * t)).toInt().toShort()
                }
                packet.copyOf(codec.encode(encoder, pcm, 0, packet))
            }
            codec.destroyEncoder(encoder)
            return frames
        }

        /**
         * Ogg Opus of 60 ms packets: three 20 ms frames of one configuration behind one code-3 TOC
         * (RFC 6716 3.2.5), their lengths given when they differ.
         */
        fun oggOpus(packets: List<ByteArray>, channels: Int): ByteArray {
            val frames = packets.flatMap { packet -> opusFrames(packet).map { packet[0].toInt() and 0xFC to it } }
            val groups = mutableListOf<MutableList<Pair<Int, ByteArray>>>()
            for (frame in frames) {
                val last = groups.lastOrNull()
                if (last != null && last.size < 3 && last[0].first == frame.first) last += frame else groups += mutableListOf(frame)
            }
            val file = java.io.File.createTempFile("recorder", ".ogg")
            val ogg = OggUtils.getInstance()
            ogg.init(file.path, 16000, channels, 960)
            for (group in groups) {
                val sizes = group.map { it.second.size }
                val vbr = sizes.distinct().size > 1
                val head = byteArrayOf((group[0].first or 3).toByte(), ((if (vbr) 0x80 else 0) or group.size).toByte()) +
                    (if (vbr) sizes.dropLast(1).map { check(it < 252); it.toByte() }.toByteArray() else ByteArray(0))
                val packet = group.fold(head) { all, frame -> all + frame.second }
                ogg.putPkg(packet, packet.size)
            }
            ogg.destroy()
            return file.readBytes().also { file.delete() }
        }

        /** The frames of one Opus packet as the encoder makes them (RFC 6716 3.2: codes 0, 1 and CBR 3). */
        private fun opusFrames(packet: ByteArray): List<ByteArray> = when (packet[0].toInt() and 3) {
            0 -> listOf(packet.copyOfRange(1, packet.size))
            1 -> (packet.size - 1).div(2).let { half -> listOf(packet.copyOfRange(1, 1 + half), packet.copyOfRange(1 + half, packet.size)) }
            3 -> {
                val count = packet[1].toInt() and 0x3F
                var at = 2
                var padding = 0
                while (packet[1].toInt() and 0x40 != 0) {
                    val length = packet[at++].toInt() and 0xFF
                    padding += if (length == 255) 254 else length
                    if (length != 255) break
                }
                check(packet[1].toInt() and 0x80 == 0) { "a VBR packet" }
                val size = (packet.size - padding - at) / count
                (0 until count).map { packet.copyOfRange(at + it * size, at + (it + 1) * size) }
            }
            else -> error("a code 2 packet")
        }

        fun rsa(pem: String, data: ByteArray): ByteArray {
            val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)))
            return cipher.doFinal(data)
        }

        /**
         * The end-to-end encrypted form: a 512-byte header ("E2EE", version, flags bit 0, key
         * length u16, nonce 12, segment u64 = 0 for one stream, the RSA-wrapped key) and the audio
         * as one ChaCha20 (RFC 7539) stream.
         */
        fun e2ee(audio: ByteArray, publicKeyPem: String): ByteArray {
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val wrapped = rsa(publicKeyPem, key)
            val header = java.nio.ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("E2EE".toByteArray()).put(1).put(1).putShort(wrapped.size.toShort()).put(nonce).putLong(0).put(wrapped)
            val engine = ChaCha7539Engine().apply { init(true, ParametersWithIV(KeyParameter(key), nonce)) }
            val cipher = ByteArray(audio.size).also { engine.processBytes(audio, 0, audio.size, it, 0) }
            return header.array() + cipher
        }
    }
}
