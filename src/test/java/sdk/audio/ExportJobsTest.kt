package sdk.audio

import android.os.Bundle
import com.albeto.sdk.proto.AgentManager
import com.albeto.sdk.proto.HttpHelper
import com.torsatec.penblesdk.utils.OpusUtils
import example.JsHost
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.AlbetoDeviceAgent
import sdk.NiceBuildSdk
import sdk.ble.util.OggOpusParser
import sdk.permission.PermissionManager
import standin.LicenceServer
import standin.PlatformServer
import standin.Recorder

@RunWith(RobolectricTestRunner::class)
class ExportJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val platform = PlatformServer().apply { registerUser(TOKEN) }
    private val licence = LicenceServer()
    /**
     * One host serves the whole test, so its event log spans both recorders of an `exportsOf` run.
     */
    private val js = JsHost(app)

    @After
    fun stop() {
        AgentManager.getInstance()?.destroy()
        platform.close()
        licence.close()
    }

    /** The module connected to recorder with its file list read, as an app does before exporting. */
    private fun connect(recorder: Recorder) {
        // The last `connectState` tells whether a recorder is already connected. If so, it is
        // disconnected instead of initialising the SDK again.
        if (js.event("connectState")?.getBoolean("connected") == true) {
            js.call("disconnect")
            assertTrue(js.await { js.event("connectState")?.getBoolean("connected") == false })
        } else {
            HttpHelper.baseUrl = licence.baseUrl
            js.call("initSdk", mapOf("userAccessToken" to TOKEN, "customDomain" to platform.domain))
            assertTrue(js.await { NiceBuildSdk.isPartnerDataReady() })
            shadowOf(app).grantPermissions(*PermissionManager.requiredPermissions)
            js.bluetoothOn()
        }
        // Clears the log so the awaits below only match this connection's events.
        js.events.clear()
        js.call("startScan")
        // Advertising while the scan runs lets the module learn the device, so it can then be
        // connected by serial number.
        recorder.advertise()
        js.call("stopScan")
        js.call("connect", mapOf("serialNumber" to recorder.serialNumber))
        assertTrue(js.await { js.event("connectState")?.getBoolean("connected") == true })
        // A start session of 0 lists every recording. Export expects the list to have been read.
        js.call("getFileList", mapOf("startSessionId" to 0))
        assertTrue(js.await { js.event("fileList") != null })
    }

    private fun export(session: Long, format: String, channels: Int): File {
        val result = js.call("exportAudio", mapOf("sessionId" to session, "format" to format, "channels" to channels), timeoutMs = 30_000)
        // The result's text is the failure message, so a refused export shows its code and reason.
        assertNull(result.toString(), result.code)
        val answer = result.value as Bundle
        assertEquals(session, answer.getLong("sessionId"))
        // At least one progress event must have named this session.
        assertTrue(js.events.any { it.first == "exportProgress" && it.second?.getLong("sessionId") == session })
        return File(answer.getString("outputPath")!!)
    }

    /** Exports the first recording of a mono and of a stereo recorder and checks what comes out. */
    private fun exportsOf(format: String, mono: Recorder, stereo: Recorder, check: (File, Recorder, Long) -> Unit) {
        // Each test gives the mono and the stereo recorder opposite `ogg` flags, so every format
        // is exported from both stored layouts.
        for (recorder in listOf(mono, stereo)) {
            connect(recorder)
            val session = recorder.recordings.firstKey()
            check(export(session, format, recorder.channels), recorder, session)
        }
    }

    private fun mono(ogg: Boolean) = Recorder("8810000000000001", "C0:FF:EE:00:00:01", ogg = ogg)
    private fun stereo(ogg: Boolean) = Recorder("8810000000000002", "C0:FF:EE:00:00:02", channels = 2, ogg = ogg)

    @Test
    fun wavHoldsTheRecordedTone() = exportsOf("wav", mono(ogg = false), stereo(ogg = true)) { file, recorder, session ->
        val bytes = file.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        // In the standard 44-byte WAV header, byte 22 holds the channel count, and the samples
        // begin at offset 44.
        assertEquals(recorder.channels, bytes[22].toInt())
        // The recording must last two seconds and carry the pitch that belongs to its session.
        Sound.check(Sound.samples(bytes.copyOfRange(44, bytes.size)), recorder.channels, 2, Recorder.pitch(session))
    }

    @Test
    fun pcmHoldsTheRecordedTone() = exportsOf("pcm", mono(ogg = true), stereo(ogg = false)) { file, recorder, session ->
        Sound.check(Sound.samples(file.readBytes()), recorder.channels, 2, Recorder.pitch(session))
    }

    @Test
    fun opusIsOggOpusOfTheRecordedTone() = exportsOf("opus", mono(ogg = false), stereo(ogg = true)) { file, recorder, session ->
        Sound.check(Sound.decodeOgg(file, recorder.channels), recorder.channels, 2, Recorder.pitch(session))
    }

    @Test
    fun mp3LastsAsLongAsTheRecording() = exportsOf("mp3", mono(ogg = true), stereo(ogg = false)) { file, _, _ ->
        assertEquals(2.0, Sound.mp3Seconds(file.readBytes()), 0.15)
    }

    @Test
    fun anEncryptedRecordingIsOpenedWithThePartnerKey() {
        val recorder = Recorder("8810000000000003", "C0:FF:EE:00:00:03", portVersion = 20)
        connect(recorder)
        // This recording is added after the first list was read, so the list is read again and the
        // test waits for a second `fileList` event.
        recorder.record(1_750_000_000, 3, encrypted = true)
        js.call("getFileList", mapOf("startSessionId" to 0))
        assertTrue(js.await { js.events.count { it.first == "fileList" } == 2 })
        val file = export(1_750_000_000, "wav", 1)
        // Decoding with the partner key must yield three seconds of the session's tone in one
        // channel.
        Sound.check(Sound.samples(file.readBytes().let { it.copyOfRange(44, it.size) }), 1, 3, Recorder.pitch(1_750_000_000))
    }

    @Test
    fun anUnknownRecordingOrFormatIsRefused() {
        connect(mono(ogg = false))
        // An unknown session (42) and an unsupported format (`flac`) both give
        // `ERR_ALBETO_EXPORT`.
        assertEquals("ERR_ALBETO_EXPORT", js.call("exportAudio", mapOf("sessionId" to 42, "format" to "wav")).code)
        assertEquals("ERR_ALBETO_EXPORT", js.call("exportAudio", mapOf("sessionId" to 1_700_000_000, "format" to "flac")).code)
    }

    @Test
    fun aMissingOutputDirectoryFailsInTheExporter() {
        connect(mono(ogg = false))
        val errors = LinkedBlockingQueue<String>()
        // The directory does not exist. The error passed to `onError` must name the missing path.
        AlbetoDeviceAgent.exportAudio(1_700_000_000, File(app.filesDir, "missing/dir"), AudioExportFormat.WAV, 1,
            object : AudioExporter.ExportCallback {
                override fun onProgress(progress: Int, message: String) {}
                override fun onComplete(outputFile: File) {}
                override fun onError(error: String) {
                    errors += error
                }
            })
        assertTrue(errors.poll(20, TimeUnit.SECONDS)!!.contains("missing/dir"))
    }

    @Test
    fun synchronousExportWritesTheNamedFile() {
        val input = File(app.cacheDir, "rec.opus").apply { writeBytes(mono(ogg = false).recordings.firstEntry().value) }
        // Nothing in this test creates `out.d`, yet the synchronous call must succeed and write
        // `<dir>/<name>.pcm`.
        val out = exportAudio(input, AudioExportFormat.PCM, AudioExporter(app), File(app.filesDir, "out.d").path, "meeting", 32).getOrThrow()
        assertEquals(File(app.filesDir, "out.d/meeting.pcm"), out)
        Sound.check(Sound.samples(out.readBytes()), 1, 2, Recorder.pitch(1_700_000_000))
    }

    @Test
    fun mp3ExportsRunningAtOnceEachHoldTheirRecording() {
        val input = File(app.cacheDir, "rec.opus").apply { writeBytes(mono(ogg = false).recordings.firstEntry().value) }
        // Three MP3 exports run at once, each with its own exporter and output name. Each result
        // must last two seconds, so no export can take another's data.
        val outputs = java.util.concurrent.ConcurrentHashMap<Int, Result<File>>()
        (1..3).map { i ->
            kotlin.concurrent.thread { outputs[i] = exportAudio(input, AudioExportFormat.MP3, AudioExporter(app), app.filesDir.path, "rec$i", 32) }
        }.forEach { it.join() }
        assertEquals(3, outputs.size)
        outputs.values.forEach { assertEquals(2.0, Sound.mp3Seconds(it.getOrThrow().readBytes()), 0.15) }
    }

    companion object {
        const val TOKEN = "user-access-token"
    }
}

/** Reads audio back from exported files. */
object Sound {
    /**
     * Joins byte pairs as little-endian 16-bit samples, with the low byte masked and the high byte
     * keeping its sign. For example, `0x34, 0x12` gives `0x1234`. An odd last byte is dropped.
     */
    fun samples(bytes: ByteArray) = ShortArray(bytes.size / 2) { ((bytes[2 * it].toInt() and 0xFF) or (bytes[2 * it + 1].toInt() shl 8)).toShort() }

    /** Decodes an Ogg Opus file at 16 kHz. */
    fun decodeOgg(file: File, channels: Int): ShortArray {
        val codec = OpusUtils.getInstance()
        val decoder = codec.createDecoder(16000, channels)
        val out = mutableListOf<Short>()
        file.inputStream().use { input ->
            OggOpusParser().parseStream(input) { packet ->
                val pcm = ShortArray(5760 * channels)
                out += pcm.copyOf(codec.decode(decoder, packet, pcm) * channels).toList()
            }
        }
        codec.destroyDecoder(decoder)
        return out.toShortArray()
    }

    /**
     * Interleaved 16 kHz samples last seconds and carry the tone: pitch on the left channel,
     * twice that on the right.
     */
    fun check(samples: ShortArray, channels: Int, seconds: Int, pitch: Double) {
        // The length may differ by 960 samples per channel, which is 60 ms at 16 kHz.
        assertEquals(seconds * 16000.0, samples.size / channels.toDouble(), 960.0)
        for (channel in 0 until channels) {
            val wave = samples.filterIndexed { i, _ -> i % channels == channel }
            // A tone crosses zero twice per cycle, so crossings / 2 / seconds gives its frequency.
            // For example, 1760 crossings over 2 seconds is 440 Hz, which must be within 5% of
            // `pitch` times the channel number.
            val crossings = wave.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
            assertEquals(pitch * (channel + 1), crossings / 2.0 / (wave.size / 16000.0), pitch * 0.05)
        }
    }

    /** Length of an MP3 (MPEG-2 layer III at 16 kHz: 576 samples a frame) from its frame headers. */
    fun mp3Seconds(bytes: ByteArray): Double {
        // An ID3v2 tag is skipped as its 10-byte header plus the size stored 7 bits per byte in
        // bytes 6 to 9.
        var at = if (String(bytes, 0, 3) == "ID3") 10 + (0 until 4).fold(0) { size, i -> (size shl 7) or bytes[6 + i].toInt() } else 0
        var frames = 0
        // MPEG-2 layer III bitrates in kbit/s, indexed by the top four bits of the header's third
        // byte.
        val rates = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        // Counting stops at the first position without the frame sync bits, so any data after the
        // last frame is not counted.
        while (at + 4 <= bytes.size && bytes[at].toInt() and 0xFF == 0xFF && bytes[at + 1].toInt() and 0xF0 == 0xF0) {
            val bitrate = rates[(bytes[at + 2].toInt() shr 4) and 0x0F] * 1000
            val padding = (bytes[at + 2].toInt() shr 1) and 1
            // The frame length is 72 × bitrate / 16000 plus the padding bit. For example, 32
            // kbit/s gives 144 bytes.
            at += 72 * bitrate / 16000 + padding
            frames++
        }
        // Each frame holds 576 samples at 16 kHz, so 56 frames give 2.016 seconds.
        return frames * 576 / 16000.0
    }
}
