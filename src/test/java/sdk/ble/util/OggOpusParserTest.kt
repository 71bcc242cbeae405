/*
 * Writes Opus packets into a temporary Ogg file with OggUtils, reads them back with
 * OggOpusParser.parseStream, and checks that each packet comes back byte for byte and in order,
 * with no header packets passed to the callback.
 */
package sdk.ble.util

import com.albeto.sdk.proto.OpusEncoder
import com.torsatec.penblesdk.utils.OggUtils
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OggOpusParserTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun packetsComeBackAsWrittenWithoutTheHeaders() {
        val encoder = OpusEncoder.ofChannels(1)
        // There are 120 frames of 320 samples each. The sine uses the running sample index frame *
        // 320 + it over a 16000 rate, so the 440 Hz tone stays continuous across frame boundaries.
        val packets = (0 until 120).map { frame ->
            encoder.encode(ShortArray(320) { (6000 * Math.sin(2 * Math.PI * 440 * (frame * 320 + it) / 16000)).toInt().toShort() })
        }
        encoder.release()
        val file = File(folder.root, "tone.opus")
        val ogg = OggUtils.getInstance()
        assertEquals(0, ogg.initEncoder(file.absolutePath, 1))
        packets.forEach { ogg.putPkg(it, it.size) }
        ogg.destroy()

        val parsed = mutableListOf<ByteArray>()
        file.inputStream().use { OggOpusParser().parseStream(it) { packet -> parsed.add(packet) } }
        assertEquals(packets.size, parsed.size)
        packets.indices.forEach { assertArrayEquals(packets[it], parsed[it]) }
    }

    @Test
    fun aPacketLongerThan255BytesIsReassembledFromItsLacing() {
        // One Ogg lacing value holds at most 255, so these 700 bytes span the segments 255, 255
        // and 190, which the parser must join back into one packet.
        val big = ByteArray(700) { it.toByte() }
        val file = File(folder.root, "big.opus")
        val ogg = OggUtils.getInstance()
        ogg.initEncoder(file.absolutePath, 2)
        ogg.putPkg(big, big.size)
        ogg.putPkg(byteArrayOf(1, 2, 3), 3)
        ogg.destroy()
        val parsed = mutableListOf<ByteArray>()
        file.inputStream().use { OggOpusParser().parseStream(it) { packet -> parsed.add(packet) } }
        assertEquals(2, parsed.size)
        assertArrayEquals(big, parsed[0])
    }
}
