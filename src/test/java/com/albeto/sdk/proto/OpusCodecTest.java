package com.albeto.sdk.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {

    /** Zero crossings of one channel per second: twice the frequency of a pure tone. */
    static double frequency(short[] pcm, int channels, int channel) {
        int crossings = 0;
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
        short[] decoded = new short[frames * 320 * channels];
        for (int f = 0; f < frames; f++) {
            short[] pcm = new short[320 * channels];
            for (int i = 0; i < 320; i++) {
                for (int c = 0; c < channels; c++) {
                    pcm[i * channels + c] = (short) (8000 * Math.sin(2 * Math.PI * hz[c] * (f * 320 + i) / 16000));
                }
            }
            byte[] packet = encoder.encode(pcm);
            // 32 kbit/s per channel, constant: every 20 ms frame is 80 bytes per channel.
            assertEquals(80 * channels, packet.length);
            short[] out = decoder.decode(packet);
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
        assertEquals(1000, frequency(pcm, 2, 1), 30);
    }

    @Test
    public void moreThanTwoChannelsUseTheMultistreamCodec() {
        short[] pcm = roundTrip(4, new double[]{250, 500, 750, 1000});
        for (int c = 0; c < 4; c++) {
            assertTrue("channel " + c, Math.abs(frequency(pcm, 4, c) - 250 * (c + 1)) < 40);
        }
    }
}
