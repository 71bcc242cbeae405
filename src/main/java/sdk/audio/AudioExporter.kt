/*
 * Converts a recording file into an OPUS, WAV, PCM or MP3 file, first decrypting it into a cache
 * temp file when it carries an encrypted 512-byte header. All three public entry points funnel
 * into exportFile, which decrypts if needed, sniffs the "OggS" signature and dispatches to a
 * writer for the format. Ogg input is parsed packet by packet with OggOpusParser, while other
 * input is cut into fixed frames of channels * 80 bytes. Decoded audio is 16-bit little-endian,
 * and MP3 output goes through a temporary PCM file and one process-wide LAME encoder that is
 * locked for each encode. Progress runs 10 at start, 10–35 while decrypting, 40–70 while
 * converting and 75 at MP3 encoding.
 */
package sdk.audio

import ai.albeto.android.albeto.lame.LameUtils
import android.content.Context
import com.albeto.sdk.proto.OpusDecoder
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import sdk.ble.util.AudioDecryptor
import sdk.ble.util.OggOpusParser
import sdk.ble.util.AlbetoEncryptHeader
import sdk.util.Logger

/**
 * Exports recordings (raw Opus frames or Ogg Opus, optionally E2EE-encrypted)
 * to OPUS, WAV, PCM or MP3.
 */
class AudioExporter(private val context: Context) {

    /**
     * Exports [inputFile] to [format] on the IO dispatcher.
     */
    suspend fun exportAudio(
        inputFile: File,
        outputPath: String,
        format: AudioExportFormat,
        rsaPrivateKey: String? = null,
        channels: Int = 1
    ): Result<File> = withContext(Dispatchers.IO) {
        // runCatching turns any exception, such as a missing input file or a wrong key, into a
        // failed Result; no callback is passed, so no progress is reported.
        runCatching {
            exportFile(inputFile, outputPath, format, rsaPrivateKey, channels, null)
        }
    }

    /**
     * Exports [inputFile] to [format] on a background thread, reporting through [callback].
     */
    fun exportAudioAsync(
        inputFile: File,
        outputPath: String,
        format: AudioExportFormat,
        rsaPrivateKey: String? = null,
        channels: Int = 1,
        callback: ExportCallback
    ) {
        // Each call starts a plain thread rather than a coroutine, so every callback method runs
        // on that background thread and callers that touch UI must switch threads themselves.
        Thread {
            try {
                // Existence is checked up front so the caller gets a readable message instead of
                // an error raised later when a writer opens the file.
                if (!inputFile.exists()) {
                    callback.onError("Input file does not exist: ${inputFile.absolutePath}")
                    return@Thread
                }
                val resultFile = exportFile(
                    inputFile, outputPath, format, rsaPrivateKey, channels, callback
                )
                // Progress 100 and onComplete are sent only after exportFile returns, so an
                // exception anywhere skips both and goes to onError instead.
                callback.onProgress(100, "Done")
                callback.onComplete(resultFile)
            } catch (e: Exception) {
                Logger.e("AudioExporter", "音频导出失败", e)
                // Errors reach the caller only as a message; an exception without one becomes
                // "Unknown error".
                callback.onError(e.message ?: "Unknown error")
            }
        }.start()
    }

    /**
     * Exports [inputFile] to [format] on the calling thread: the output goes to [outputPath] (the
     * app's files directory when null) under [filename] (the input's name when null), with the
     * format's extension. MP3 is encoded at this exporter's fixed speech rate whatever [bitrate]
     * asks for.
     */
    fun export(
        inputFile: File,
        outputPath: String?,
        format: AudioExportFormat,
        filename: String?,
        bitrate: Int,
        callback: ExportCallback?
    ): File {
        // A null outputPath falls back to the app's private files directory; the result of mkdirs
        // is not checked, so a directory that cannot be created only fails when the writer opens
        // its file.
        val directory = outputPath?.let { File(it) } ?: context.filesDir
        directory.mkdirs()
        val name = filename ?: inputFile.nameWithoutExtension
        Logger.d("AudioExporter", "export ${inputFile.name} -> $name.${format.extension} (bitrate $bitrate)")
        // No RSA key is passed, so an E2EE-encrypted input makes exportFile throw; channels is
        // fixed at 1. For example input "rec.raw" with a null filename and WAV gives
        // "<dir>/rec.wav".
        return exportFile(inputFile, File(directory, "$name.${format.extension}").absolutePath, format, null, 1, callback)
    }

    /**
     * Returns true if the file carries an encrypted [AlbetoEncryptHeader].
     */
    fun isE2eeEncrypted(file: File): Boolean {
        try {
            // Files shorter than the 512-byte header are never treated as encrypted; read errors
            // are logged and count as not encrypted, so such a file is then processed as plain
            // audio.
            if (file.length() >= 512) {
                val encryptHeader = AlbetoEncryptHeader.fromFile(file)
                return encryptHeader != null && encryptHeader.isEncrypted()
            }
        } catch (e: Exception) {
            Logger.w("AudioExporter", "检查 E2EE 加密状态失败: ${e.message}")
        }
        return false
    }

    private fun exportFile(
        file: File,
        outputPath: String,
        format: AudioExportFormat,
        rsaPrivateKey: String?,
        channels: Int,
        callback: ExportCallback?
    ): File {
        // workingFile starts as the input and is swapped for the decrypted temp file, so
        // everything after decryption reads plaintext either way.
        var workingFile = file
        val encrypted = isE2eeEncrypted(file)
        callback?.onProgress(10, if (encrypted) "Decrypting file..." else "Parsing file...")

        var decryptedTempFile: File? = null

        if (encrypted) {
             // An empty key is rejected the same as a missing one, before any RSA work.
             if (rsaPrivateKey.isNullOrEmpty()) {
                 throw Exception("An RSA private key is required for E2EE-encrypted files")
             }
             // The header is read a second time here because isE2eeEncrypted only returns a
             // Boolean.
             val encryptHeader = AlbetoEncryptHeader.fromFile(file)
                 ?: throw Exception("Unable to read the encrypted file header")
             if (encryptHeader.isEncrypted()) {
                 val symmetricKey = AudioDecryptor.decryptRsaKey(encryptHeader.keyCipher, rsaPrivateKey)
                 if (symmetricKey == null) {
                     throw Exception("Failed to decrypt the symmetric key with RSA")
                 }
                 // ChaCha20 takes a 32-byte key, so a shorter unwrapped key is rejected before any
                 // temp file is created.
                 if (symmetricKey.size < 32) {
                     throw Exception("Symmetric key is too short: ${symmetricKey.size}")
                 }

                 val nonce = encryptHeader.nonce
                 val segmentSize = encryptHeader.segment
                 // The ciphertext is everything after the 512-byte header; a zero length skips
                 // both loops, which also keeps the progress division from dividing by zero.
                 val dataLength = file.length() - 512

                 val tmpDir = context.cacheDir
                 // The millisecond timestamp names the temp file in the cache directory; the
                 // finally block further down removes it once conversion ends.
                 decryptedTempFile = File(tmpDir, "decrypt_${System.currentTimeMillis()}.tmp")
                 // A val copy gives the lambdas below a non-null reference to the temp file.
                 val decryptedTempFileLocked = decryptedTempFile

                 java.io.FileInputStream(file).use { fis ->
                     // Skip the 512-byte encryption header
                     fis.skip(512)
                     java.io.FileOutputStream(decryptedTempFileLocked).use { fos ->
                         if (segmentSize > 0) {
                             // Each segment is decrypted on its own
                             val segSizeInt = segmentSize.toInt()
                             val readBuf = ByteArray(segSizeInt)
                             var total = 0L

                             while (total < dataLength) {
                                 // Example: with dataLength 10000 and segment 4096 the reads are
                                 // 4096, 4096 and 1808 bytes.
                                 val toRead = minOf(segmentSize, dataLength - total).toInt()
                                 val actualRead = readFully(fis, readBuf, toRead)
                                 // A short or empty read ends the loop early, so a truncated file
                                 // gives a shorter plaintext instead of an error.
                                 if (actualRead <= 0) break
                                 
                                 // The last, shorter segment is copied to an array of its exact
                                 // size so the decryptor gets no stale bytes left from the
                                 // previous segment.
                                 val dataToDecrypt = if (actualRead == segSizeInt) readBuf else readBuf.copyOf(actualRead)
                                 // Each segment is decrypted by its own call with the same key,
                                 // nonce and last argument, and the results are written in order.
                                 val decryptedChunk = AudioDecryptor.decryptChaCha20(dataToDecrypt, symmetricKey, nonce, 0)
                                 if (decryptedChunk == null) throw Exception("ChaCha20 block decryption failed")
                                 
                                 fos.write(decryptedChunk)
                                 total += actualRead

                                 // Decryption maps onto progress 10–35: after 4096 of 10000 bytes
                                 // the percentage is 40 and the reported value is 10 + 40 * 25 /
                                 // 100 = 20.
                                 val progress = (total * 100 / dataLength).toInt()
                                 callback?.onProgress(10 + progress * 25 / 100, "Decrypting... $progress%")
                             }
                         } else {
                             // Without segments the whole payload is one ChaCha20 stream
                             val chacha = ChaCha7539Engine()
                             // One engine is kept for the whole payload, so the keystream
                             // continues across the 64 KiB reads; for a stream cipher,
                             // initializing for encryption also decrypts. ChaCha7539Engine expects
                             // a 12-byte nonce.
                             chacha.init(true, ParametersWithIV(KeyParameter(symmetricKey), nonce))
                             val readBuf = ByteArray(65536)
                             val outBuf = ByteArray(65536)
                             var total = 0L

                             while (total < dataLength) {
                                 val toRead = minOf(readBuf.size.toLong(), dataLength - total).toInt()
                                 val actualRead = readFully(fis, readBuf, toRead)
                                 if (actualRead <= 0) break

                                 // outBuf is as large as readBuf, so actualRead bytes always fit.
                                 chacha.processBytes(readBuf, 0, actualRead, outBuf, 0)
                                 fos.write(outBuf, 0, actualRead)
                                 total += actualRead

                                 val progress = (total * 100 / dataLength).toInt()
                                 callback?.onProgress(10 + progress * 25 / 100, "Decrypting... $progress%")
                             }
                         }
                     }
                 }
                 workingFile = decryptedTempFile
                 Logger.i("AudioExporter", "流式解密完成: ${workingFile.length()} bytes")
             }
        }

        // The try covers detection and conversion so the decrypted plaintext temp file is deleted
        // whether the writer succeeds or throws.
        try {
            // Ogg files start with the "OggS" capture pattern; anything else is treated as raw Opus frames
            val isOggFormat = if (workingFile.length() >= 4) {
                java.io.FileInputStream(workingFile).use { fis ->
                    val header = ByteArray(4)
                    // A short read of the first four bytes counts as not Ogg.
                    fis.read(header) == 4 &&
                            header[0] == 'O'.code.toByte() &&
                            header[1] == 'g'.code.toByte() &&
                            header[2] == 'g'.code.toByte() &&
                            header[3] == 'S'.code.toByte()
                }
            } else false

            // Only diagnostic output; it does not affect the export.
            logFileHeader(workingFile)

            val fileFormat = if (isOggFormat)
                "标准 Ogg Opus"
            else
                "非 OggS (原始 Opus/AVC)"
            Logger.i("AudioExporter", "文件格式: $fileFormat, 大小: ${workingFile.length()} bytes")

            callback?.onProgress(40, "Converting to ${format.name}...")

            // Each branch returns the file the writer actually produced, whose extension is forced
            // by withExtension and may differ from outputPath.
            return if (isOggFormat) {
                when (format) {
                    // Ogg input is already an Ogg Opus container, so OPUS export is a byte copy
                    // that overwrites any existing target.
                    AudioExportFormat.OPUS -> File(withExtension(outputPath, ".opus")).also { workingFile.copyTo(it, true) }
                    AudioExportFormat.WAV -> streamDecodeToWav(workingFile, outputPath, channels, callback)
                    AudioExportFormat.PCM -> streamDecodeToPcm(workingFile, outputPath, channels, callback)
                    AudioExportFormat.MP3 -> streamDecodeToMp3(workingFile, outputPath, channels, callback, true)
                }
            } else {
                when (format) {
                    // Raw frames have no container, so OPUS export wraps them in Ogg pages instead
                    // of copying.
                    AudioExportFormat.OPUS -> packageToOgg(workingFile, outputPath, channels, callback)
                    AudioExportFormat.WAV -> decodeToWav(workingFile, outputPath, channels, callback)
                    AudioExportFormat.PCM -> decodeToPcm(workingFile, outputPath, channels, callback)
                    // Both inputs share one MP3 path; the flag only selects which PCM decoder
                    // feeds it.
                    AudioExportFormat.MP3 -> streamDecodeToMp3(workingFile, outputPath, channels, callback, false)
                }
            }
        } finally {
            // Only the decrypted temp file is deleted; the caller's input file is not removed.
            decryptedTempFile?.let { temp ->
                if (temp.exists()) {
                    temp.delete()
                }
            }
        }
    }

    /**
     * Decodes raw Opus frames (channels * 80 bytes each) to a WAV file.
     */
    private fun decodeToWav(inputFile: File, outputPath: String, channels: Int, callback: ExportCallback?): File {
        val outputFile = File(withExtension(outputPath, ".wav"))
        // Each record is channels * 80 bytes, so 80 for mono and 160 for stereo, and is handed
        // whole to the decoder as one packet.
        val PCM_FRAME_SIZE = channels * 80
        val decoder = OpusDecoder.ofChannels(channels)
        var totalSamplesLength = 0L

        try {
            java.io.FileOutputStream(outputFile).use { wavOut ->
                // Placeholder for the WAV header, written once the data size is known
                wavOut.write(ByteArray(44))
                
                java.io.FileInputStream(inputFile).use { rawFis ->
                    val readBuffer = ByteArray(PCM_FRAME_SIZE)
                    var frameCount = 0
                    var successfulDecodes = 0
                    
                    while (true) {
                        val len = readFully(rawFis, readBuffer, PCM_FRAME_SIZE)
                        // A trailing record shorter than a full frame is dropped: a 1000-byte mono
                        // file yields 12 frames and the last 40 bytes are ignored.
                        if (len < PCM_FRAME_SIZE) break
                        // Decode failures are swallowed and the frame still counts, so a damaged
                        // frame leaves a gap in the audio instead of aborting the export.
                        try {
                            // copyOf hands the decoder a fresh array instead of the read buffer
                            // that the next iteration overwrites.
                            val chunk = readBuffer.copyOf(PCM_FRAME_SIZE)
                            val pcm = decoder.decode(chunk)
                            if (pcm != null && pcm.isNotEmpty()) {
                                val bData = toLittleEndianBytes(pcm)
                                wavOut.write(bData)
                                // Despite its name this sums bytes, which is the data size the WAV
                                // header needs.
                                totalSamplesLength += bData.size
                                successfulDecodes++
                            }
                        } catch (_: Exception) {
                        }
                        frameCount++
                        if (frameCount % 500 == 0 && callback != null) {
                            // Progress climbs one point per 50 frames from 40 and caps at 70:
                            // after 500 frames it reports 50, and from 1500 frames on it stays at
                            // 70.
                            callback.onProgress(40 + minOf(frameCount / 50, 30), "Decoding...")
                        }
                    }
                    Logger.i("AudioExporter", "原始 Opus → WAV: 总帧 $frameCount, 成功解码 $successfulDecodes")
                }
            }
            
            // Write the WAV header now that the data size is known
            java.io.RandomAccessFile(outputFile, "rw").use { raf ->
                raf.seek(0)
                // The header is written last because the data size is only known after decoding;
                // it overwrites the 44 zero bytes written first.
                raf.write(wavHeader(totalSamplesLength.toInt(), channels))
            }
        } finally {
            // The native decoder is released even when reading or writing throws.
            decoder.release()
        }

        Logger.i("AudioExporter", "原始 Opus → WAV 完成: ${outputFile.length()} bytes")
        return outputFile
    }

    /**
     * Wraps raw Opus frames (channels * 80 bytes each) into an Ogg Opus file.
     */
    private fun packageToOgg(inputFile: File, outputPath: String, channels: Int, callback: ExportCallback?): File {
        val outputFile = File(withExtension(outputPath, ".opus"))
        val PCM_FRAME_SIZE = channels * 80
        // The shared OggUtils instance is driven in order: initEncoder opens the output for this
        // export, putPkg appends each frame, and destroy runs in finally even if reading fails.
        val utils = com.torsatec.penblesdk.utils.OggUtils.getInstance()
        utils.initEncoder(outputFile.absolutePath, channels)
        try {
            java.io.FileInputStream(inputFile).use { raf ->
                val readBuffer = ByteArray(PCM_FRAME_SIZE)
                var frameCount = 0
                while (true) {
                    val len = readFully(raf, readBuffer, PCM_FRAME_SIZE)
                    // Same framing as decodeToWav: incomplete trailing bytes are not packaged.
                    if (len < PCM_FRAME_SIZE) break
                    val chunk = readBuffer.copyOf(PCM_FRAME_SIZE)
                    utils.putPkg(chunk, PCM_FRAME_SIZE)
                    
                    frameCount++
                    if (frameCount % 500 == 0 && callback != null) {
                        callback.onProgress(40 + minOf(frameCount / 50, 30), "Packaging Ogg...")
                    }
                }
                Logger.i("AudioExporter", "原始 Opus → Ogg: 总帧 $frameCount")
            }
        } finally {
            utils.destroy()
        }

        Logger.i("AudioExporter", "原始 Opus → Ogg 完成: ${outputFile.length()} bytes")
        return outputFile
    }

    /**
     * Decodes raw Opus frames (channels * 80 bytes each) to raw PCM.
     */
    private fun decodeToPcm(inputFile: File, outputPath: String, channels: Int, callback: ExportCallback?): File {
        // Same framing and silent error handling as decodeToWav, but samples go straight to a
        // headerless file, so no size fix-up pass is needed afterwards.
        val outputFile = File(withExtension(outputPath, ".pcm"))
        val PCM_FRAME_SIZE = channels * 80
        val decoder = OpusDecoder.ofChannels(channels)
        
        try {
            java.io.FileInputStream(inputFile).use { rawFis ->
                java.io.FileOutputStream(outputFile).use { pcmOut ->
                    val readBuffer = ByteArray(PCM_FRAME_SIZE)
                    var frameCount = 0
                    var successfulDecodes = 0
                    
                    while (true) {
                        val len = readFully(rawFis, readBuffer, PCM_FRAME_SIZE)
                        if (len < PCM_FRAME_SIZE) break
                        try {
                            val chunk = readBuffer.copyOf(PCM_FRAME_SIZE)
                            val pcm = decoder.decode(chunk)
                            if (pcm != null && pcm.isNotEmpty()) {
                                pcmOut.write(toLittleEndianBytes(pcm))
                                successfulDecodes++
                            }
                        } catch (_: Exception) {
                        }
                        frameCount++
                        if (frameCount % 500 == 0 && callback != null) {
                            callback.onProgress(40 + minOf(frameCount / 50, 30), "Decoding...")
                        }
                    }
                    Logger.i("AudioExporter", "原始 Opus → PCM: 总帧 $frameCount, 成功解码 $successfulDecodes")
                }
            }
        } finally {
            decoder.release()
        }

        Logger.i("AudioExporter", "原始 Opus → PCM 完成: ${outputFile.length()} bytes")
        return outputFile
    }

    /**
     * Parses an Ogg Opus stream and decodes each packet to headerless 16-bit little-endian PCM;
     * the parser calls the lambda once per packet as it reads through a 64 KiB buffer, so the file
     * is not loaded into memory at once.
     */
    private fun streamDecodeToPcm(inputFile: File, outputPath: String, channels: Int, callback: ExportCallback?): File {
        val outputFile = File(withExtension(outputPath, ".pcm"))
        val parser = OggOpusParser()
        val decoder = OpusDecoder.ofChannels(channels)

        try {
            java.io.FileOutputStream(outputFile).use { fos ->
                java.io.BufferedInputStream(java.io.FileInputStream(inputFile), 64 * 1024).use { bis ->
                    var packetIndex = 0
                    parser.parseStream(bis) { opusPacket ->
                        try {
                            val pcmShorts = decoder.decode(opusPacket)
                            if (pcmShorts.isNotEmpty()) {
                                fos.write(toLittleEndianBytes(pcmShorts))
                            }
                        } catch (e: Exception) {
                            // Unlike the raw-frame decoders, a failed packet is logged here, then
                            // skipped while decoding goes on.
                            Logger.w("AudioExporter", "解码 Opus 帧失败: ${e.message}")
                        }
                        packetIndex++
                        if (packetIndex % 500 == 0 && callback != null) {
                            // Progress uses the same 40–70 scale as the raw decoders, counted in
                            // packets instead of frames.
                            callback.onProgress(40 + minOf(packetIndex / 50, 30), "Decoding...")
                        }
                    }
                }
            }
        } finally { decoder.release() }

        Logger.i("AudioExporter", "流式 PCM 导出完成: ${outputFile.length()} bytes")
        return outputFile
    }

    /**
     * Works like streamDecodeToPcm behind a 44-byte placeholder, which is overwritten with a real
     * header once pcmDataSize, the number of PCM bytes written, is known.
     */
    private fun streamDecodeToWav(inputFile: File, outputPath: String, channels: Int, callback: ExportCallback?): File {
        val outputFile = File(withExtension(outputPath, ".wav"))
        val parser = OggOpusParser()
        val decoder = OpusDecoder.ofChannels(channels)
        var pcmDataSize = 0L
        try {
            java.io.FileOutputStream(outputFile).use { fos ->
                fos.write(ByteArray(44)) // placeholder WAV header
                java.io.BufferedInputStream(java.io.FileInputStream(inputFile), 64 * 1024).use { bis ->
                    var packetIndex = 0
                    parser.parseStream(bis) { opusPacket ->
                        try {
                            val pcmShorts = decoder.decode(opusPacket)
                            if (pcmShorts.isNotEmpty()) {
                                val pcmBytes = toLittleEndianBytes(pcmShorts)
                                fos.write(pcmBytes)
                                pcmDataSize += pcmBytes.size
                            }
                        } catch (e: Exception) {
                            Logger.w("AudioExporter", "解码 Opus 帧失败: ${e.message}")
                        }
                        packetIndex++
                        if (packetIndex % 500 == 0 && callback != null) {
                            callback.onProgress(40 + minOf(packetIndex / 50, 30), "Decoding...")
                        }
                    }
                }
            }
            // Write WAV header with actual size
            java.io.RandomAccessFile(outputFile, "rw").use { raf ->
                raf.seek(0)
                raf.write(wavHeader(pcmDataSize.toInt(), channels))
            }
        } finally {
            decoder.release()
        }
        Logger.i("AudioExporter", "流式 WAV 导出完成: ${outputFile.length()} bytes")
        return outputFile
    }

    private fun streamDecodeToMp3(
        inputFile: File,
        outputPath: String,
        channels: Int,
        callback: ExportCallback?,
        isOggFormat: Boolean
    ): File {
        // MP3 needs PCM intermediate. Use a temp PCM file then encode.
        val tempPcmPath = withExtension(outputPath, ".mp3") + ".pcmtmp"
        // Example: outputPath "out/rec" gives the temp path "out/rec.mp3.pcmtmp", which the PCM
        // writers turn into "out/rec.mp3.pcm" since ".pcmtmp" is replaced by ".pcm"; the returned
        // File, not the requested path, is what gets deleted below.
        val tempPcmFile = if (isOggFormat) {
            streamDecodeToPcm(inputFile, tempPcmPath, channels, callback)
        } else {
            decodeToPcm(inputFile, tempPcmPath, channels, callback)
        }
        try {
            // The temporary PCM file is deleted whether MP3 encoding succeeds or throws.
            return encodeMp3File(tempPcmFile, outputPath, channels, callback)
        } finally {
            if (tempPcmFile.exists()) tempPcmFile.delete()
        }
    }

    private fun encodeMp3File(file: File, outputPath: String, channels: Int, callback: ExportCallback?): File {
        val outputFile = File(withExtension(outputPath, ".mp3"))
        callback?.onProgress(75, "Encoding MP3...")
        // Lazily create the shared LAME encoder
        if (LameUtils.lameUtils == null) {
            synchronized(LameUtils::class.java) {
                if (LameUtils.lameUtils == null) {
                    LameUtils.lameUtils = LameUtils()
                }
            }
        }
        val mp3Encoder = LameUtils.lameUtils!!
        // The encoder is shared, so one export at a time uses it
        synchronized(mp3Encoder) {
            // The encoder is configured with the same fixed arguments on every export, independent
            // of any bitrate a caller passes, and pointed at this export's output file.
            mp3Encoder.initReWrite(16000, channels, 16000, 32, 5, outputFile.absolutePath)
            try {
                java.io.BufferedInputStream(java.io.FileInputStream(file), 64 * 1024).use { fis ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = fis.read(buffer)
                        if (read <= 0) break
                        // The PCM is little-endian 16-bit, so a full 1024-byte read yields 512
                        // samples; stereo samples are interleaved left, right.
                        val shorts = read / 2
                        if (shorts > 0) {
                            val shortArray = ShortArray(shorts)
                            ByteBuffer.wrap(buffer, 0, shorts * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray)
                            if (channels == 2) {
                                // Stereo is split into separate left and right arrays, so 512
                                // interleaved samples become 256 per channel; mono passes the same
                                // array as both channels with the full sample count.
                                val frames = shorts / 2
                                mp3Encoder.encode(ShortArray(frames) { shortArray[it * 2] }, ShortArray(frames) { shortArray[it * 2 + 1] }, frames)
                            } else {
                                mp3Encoder.encode(shortArray, shortArray, shorts)
                            }
                        }
                    }
                }
                // flush writes the encoder's remaining buffered data before close; close runs in
                // finally, so the shared encoder is ready for the next export even after an error.
                mp3Encoder.flush()
            } finally {
                mp3Encoder.close()
            }
        }
        Logger.i("AudioExporter", "MP3 导出完成: ${outputFile.length()} bytes")
        return outputFile
    }

    /**
     * Logs up to the first 16 bytes in hex and the first 8 as ASCII with non-printable bytes shown
     * as dots; an empty file reads 0 bytes and logs nothing, and any failure is ignored.
     */
    private fun logFileHeader(file: File) {
        try {
            java.io.FileInputStream(file).use { fis ->
                val header = ByteArray(16.coerceAtMost(file.length().toInt()))
                val read = fis.read(header)
                if (read > 0) {
                    val hex = header.take(read).joinToString(" ") { "%02x".format(it) }
                    val ascii = String(header, 0, read.coerceAtMost(8), Charsets.US_ASCII)
                    Logger.i("AudioExporter", "文件头 $read 字节: $hex (${ascii.replace(Regex("[^\\x20-\\x7E]"), ".")})")
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * onProgress, onComplete and onError must be implemented; onStageChanged has an empty default
     * and this exporter does not call it.
     */
    interface ExportCallback {
        fun onProgress(progress: Int, message: String)
        fun onStageChanged(stage: ExportStage) {}
        fun onComplete(outputFile: File)
        fun onError(error: String)
    }

    /** Converts PCM16 samples to little-endian bytes. */
    private fun toLittleEndianBytes(shorts: ShortArray): ByteArray {
        // Low byte first: a sample of -2 (0xFFFE) becomes FE FF, the order the WAV header and the
        // MP3 reader's LITTLE_ENDIAN buffer expect.
        val bytes = ByteArray(shorts.size * 2)
        for (i in shorts.indices) {
            bytes[i * 2] = (shorts[i].toInt() and 0xFF).toByte()
            bytes[i * 2 + 1] = ((shorts[i].toInt() shr 8) and 0xFF).toByte()
        }
        return bytes
    }

    /**
     * Builds a canonical 44-byte PCM WAV header for 16 kHz, 16-bit audio; dataLen is the PCM byte
     * count that follows it.
     */
    private fun wavHeader(dataLen: Int, channels: Int): ByteArray {
        val sampleRate = 16000
        val bitsPerSample = 16
        // Mono gives a byte rate of 32000 and a block align of 2; stereo gives 64000 and 4.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val header = ByteBuffer.allocate(44)
        header.order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.UTF_8))
        // The RIFF size covers everything after the first 8 bytes: 36 more header bytes plus the
        // data.
        header.putInt(dataLen + 36)
        header.put("WAVE".toByteArray(Charsets.UTF_8))
        header.put("fmt ".toByteArray(Charsets.UTF_8))
        header.putInt(16) // Subchunk1Size for PCM
        header.putShort(1) // AudioFormat (1 = PCM)
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(bitsPerSample.toShort())
        header.put("data".toByteArray(Charsets.UTF_8))
        header.putInt(dataLen)
        return header.array()
    }

    /**
     * Every writer passes its own extension through here, so the output file name always matches
     * the format actually written and replaces any other extension.
     */
    private fun withExtension(path: String, ext: String): String {
        val lower = path.lowercase(Locale.ROOT)
        return if (lower.endsWith(ext)) path else {
            // Matching is case-insensitive. For example, "rec.MP3" with ".mp3" is kept,
            // "out/rec.wav" becomes "out/rec.mp3", "rec" becomes "rec.mp3", "out.d/rec" becomes
            // "out.d/rec.mp3", and ".hidden" becomes ".hidden.mp3" because a dot at the start of
            // the file name is not treated as an extension.
            val nameStart = path.lastIndexOf(File.separatorChar) + 1
            val base = if (path.lastIndexOf('.') > nameStart) path.substring(0, path.lastIndexOf('.')) else path
            base + ext
        }
    }

    /**
     * Repeats read until len bytes arrive or the stream ends; it returns fewer than len only at
     * end of stream, which callers treat as the end of input, and a read of 0 is handled the same
     * way.
     */
    private fun readFully(fis: FileInputStream, buf: ByteArray, len: Int): Int {
        var totalRead = 0
        while (totalRead < len) {
            val read = fis.read(buf, totalRead, len - totalRead)
            if (read <= 0) break
            totalRead += read
        }
        return totalRead
    }

    companion object
}
