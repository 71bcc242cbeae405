/*
 * Checks the Opus codecs and the CodecFactory streams with synthetic sine tones at 16 kHz and
 * judges the decoded audio by the pitch of each channel, since lossy coding changes the exact
 * samples. A frame is 320 samples per channel (20 ms), interleaved by channel. roundTrip pushes
 * 100 frames through an OpusEncoder and OpusDecoder pair, frames makes mono packets for the stream
 * tests, and frequency measures pitch from zero crossings. The stream tests cover packet
 * buffering, Ogg Opus writing and reading, WAV conversion, and the multistream path for more than
 * two channels.
 */
package com.albeto.sdk.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {

    /** Zero crossings of one channel per second: twice the frequency of a pure tone. */
    static double frequency(short[] pcm, int channels, int channel) {
        // Counts sign changes between consecutive samples of one channel, treating 0 as positive.
        // Worked example: 100 mono frames are 32000 samples, which is 2 s, and a 440 Hz tone
        // crosses zero about 1760 times, so 1760 / 2 / 2 = 440.
        int crossings = 0;
        // Starting one interleaved step in makes pcm[i - channels] the same channel's previous
        // sample.
        for (int i = channels + channel; i < pcm.length; i += channels) {
            if ((pcm[i - channels] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        return crossings / 2.0 / (pcm.length / channels / 16000.0);
    }

    static short[] roundTrip(int channels, double[] hz) {
        OpusEncoder encoder = OpusEncoder.ofChannels(channels);
        OpusDecoder decoder = OpusDecoder.ofChannels(channels);
        int frames = 100;
        // Holds all 100 decoded frames back to back, in the same interleaved layout as the input.
        short[] decoded = new short[frames * 320 * channels];
        for (int f = 0; f < frames; f++) {
            short[] pcm = new short[320 * channels];
            for (int i = 0; i < 320; i++) {
                for (int c = 0; c < channels; c++) {
                    // The phase uses the running index f * 320 + i, so the tone continues across
                    // frame boundaries instead of restarting with each frame; amplitude 8000 stays
                    // well inside the short range.
                    pcm[i * channels + c] = (short) (8000 * Math.sin(2 * Math.PI * hz[c] * (f * 320 + i) / 16000));
                }
            }
            byte[] packet = encoder.encode(pcm);
            // 32 kbit/s per channel, constant: every 20 ms frame is 80 bytes per channel.
            assertEquals(80 * channels, packet.length);
            short[] out = decoder.decode(packet);
            // The copy length is fixed at 320 × channels, so a decoder that returns fewer samples
            // makes arraycopy throw and fails the test.
            System.arraycopy(out, 0, decoded, f * 320 * channels, 320 * channels);
        }
        encoder.release();
        decoder.release();
        return decoded;
    }

    @Test
    public void monoFramesDecodeBackToTheTone() {
        short[] pcm = roundTrip(1, new double[]{440});
        assertEquals(440, frequency(pcm, 1, 0), 15);
    }

    @Test
    public void stereoFramesKeepEachChannel() {
        short[] pcm = roundTrip(2, new double[]{300, 1000});
        assertEquals(300, frequency(pcm, 2, 0), 15);
        // The 1000 Hz channel is allowed 30 Hz of error against 15 Hz for 300 Hz.
        assertEquals(1000, frequency(pcm, 2, 1), 30);
    }

    /** Mono 20 ms frames of a 440 Hz tone, 80 bytes each. */
    static byte[][] frames(int count) {
        // One encoder serves all frames, so each packet is coded with the state left by the one
        // before, as a real stream would be.
        OpusEncoder encoder = OpusEncoder.ofChannels(1);
        byte[][] frames = new byte[count][];
        for (int f = 0; f < count; f++) {
            short[] pcm = new short[320];
            for (int i = 0; i < 320; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000));
            }
            frames[f] = encoder.encode(pcm);
        }
        encoder.release();
        return frames;
    }

    @Test
    public void aPartFrameWaitsForItsRestWhileAWholeFrameGoesOn() throws Exception {
        byte[][] f = frames(2);
        List<short[]> pcm = new ArrayList<>();
        // A 40-byte head of packet 0 arrives first, then all of packet 1. Only one PCM chunk may
        // come out, and it must equal what a fresh decoder makes of packet 1 alone.
        CodecStream<byte[], short[]> decoder = CodecFactory.createPackCodec(1);
        decoder.setShortDataCallback((data, at) -> pcm.add(data));
        decoder.receiveVoiceData(Arrays.copyOf(f[0], 40), 0);
        decoder.receiveVoiceData(f[1], 80);
        assertEquals(1, pcm.size());
        assertArrayEquals(OpusDecoder.ofChannels(1).decode(f[1]), pcm.get(0));

        File ogg = File.createTempFile("frames", ".opus");
        // Same input written to an Ogg Opus file: after finish the parser must find packet 1
        // alone, byte for byte.
        NamedCodecStream<byte[]> writer = CodecFactory.createNamedChannel(ogg.getPath(), 1);
        writer.receiveVoiceData(Arrays.copyOf(f[0], 40), 0);
        writer.receiveVoiceData(f[1], 80);
        writer.finish(0);
        List<byte[]> packets = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(ogg)) {
            new sdk.ble.util.OggOpusParser().parseStream(in, packet -> {
                packets.add(packet);
                return Unit.INSTANCE;
            });
        }
        assertEquals(1, packets.size());
        assertArrayEquals(f[1], packets.get(0));

        // Nothing buffered yet: a flush has no tail to send.
        CodecStream<byte[], byte[]> packetizer = CodecFactory.createEncoder(1);
        packetizer.flush();
        assertFalse(packetizer.hasCompleteTail());
    }

    @Test
    public void oggPagesReadFromTheStartGiveTheirFramesAndAudio() {
        // A 512-byte stream header, then pages of a 45-byte header (27 + 18 lacing values) and 18 frames.
        byte[][] f = frames(54);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        stream.write(new byte[512], 0, 512);
        for (int page = 0; page < 3; page++) {
            byte[] header = new byte[45];
            Arrays.fill(header, (byte) 0x4F);
            stream.write(header, 0, 45);
            for (int i = 0; i < 18; i++) {
                stream.write(f[page * 18 + i], 0, 80);
                payload.write(f[page * 18 + i], 0, 80);
            }
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        List<short[]> pcm = new ArrayList<>();
        TypedStream<byte[], byte[], short[]> decoder = CodecFactory.createFrameCodec(1);
        decoder.setDataCallback((data, at) -> frames.write(data, 0, data.length));
        decoder.setShortDataCallback((data, at) -> pcm.add(data));
        decoder.receiveVoiceData(stream.toByteArray(), 0);
        assertArrayEquals(payload.toByteArray(), frames.toByteArray());
        // Only the first decoded chunk is checked for pitch.
        assertEquals(440, frequency(pcm.get(0), 1, 0), 15);
    }

    @Test
    public void stereo48kWavIsDownmixedToTheFirstChannelAt16k() {
        // A 512-byte header, then one 20 ms frame: 960 stereo samples, 440 Hz left and 1000 Hz right.
        ByteBuffer wav = ByteBuffer.allocate(512 + 3840).order(ByteOrder.LITTLE_ENDIAN);
        wav.position(512);
        short[] left = new short[960];
        for (int i = 0; i < 960; i++) {
            left[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000));
            wav.putShort(left[i]).putShort((short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 48000)));
        }
        List<short[]> pcm = new ArrayList<>();
        CodecStream<byte[], short[]> converter = CodecFactory.createWavToPcm(true);
        converter.setShortDataCallback((data, at) -> pcm.add(data));
        converter.receiveVoiceData(wav.array(), 0);
        short[] expected = new short[320];
        for (int i = 0; i < 320; i++) {
            // 48 kHz to 16 kHz is a factor of 3, so 960 samples become 320, and the expected
            // output is every third left sample exactly, with nothing from the right channel.
            expected[i] = left[3 * i];
        }
        assertArrayEquals(expected, pcm.get(0));
    }

    @Test
    public void moreThanTwoChannelsUseTheMultistreamCodec() {
        // Four tones of 250, 500, 750 and 1000 Hz; each channel must stay within 40 Hz of 250 × (c
        // + 1), so swapped or mixed channels fail. Each packet must be 320 bytes, 80 per channel.
        short[] pcm = roundTrip(4, new double[]{250, 500, 750, 1000});
        for (int c = 0; c < 4; c++) {
            assertTrue("channel " + c, Math.abs(frequency(pcm, 4, c) - 250 * (c + 1)) < 40);
        }
    }
}
