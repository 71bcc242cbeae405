package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.OpusUtils;

/**
 * OPUS decoding utility class; uses the multistream decoder for more than two channels
 */
public class OpusDecoder {

    public static final String TAG = "OpusDecode";

    public static final int SAMPLE_RATE = 16000; // 16kHz

    /** Samples per channel of the longest Opus packet: 120 ms at 48 kHz. */
    public static final int MAX_PACKET_SAMPLES = 5760;

    public static OpusDecoder ofChannels(int channels) {
        return new OpusDecoder(SAMPLE_RATE, channels);
    }

    public static OpusDecoder createMono() {
        return new OpusDecoder(SAMPLE_RATE, 1);
    }

    public static OpusDecoder ofRateAndChannels(int rate, int ch) {
        return new OpusDecoder(rate, ch);
    }

    public final long decoderHandle;//decoder
    public OpusUtils utils;
    public final int channels;

    /**
     * More than two channels selects the multistream decoder. decode and release branch on the
     * same threshold, so channels must stay as constructed.
     */
    public OpusDecoder(int rate, int ch) {
        utils = OpusUtils.getInstance();
        this.channels = ch;
        if (ch > 2) {
            decoderHandle = utils.createMsDecoder(rate, ch);
        } else {
            decoderHandle = utils.createDecoder(rate, ch);
        }
    }

    public short[] decode(byte[] encodeData) {
        // Room for the longest Opus packet (120 ms at 48 kHz) whatever its byte length; the
        // result is trimmed to the samples decoded.
        short[] decodeData = new short[MAX_PACKET_SAMPLES * channels];
        int result;
        if (this.channels <= 2) {
            result = utils.decode(decoderHandle, encodeData, decodeData);
        } else {
            result = utils.decodeMs(decoderHandle, encodeData, decodeData);
        }

        // A zero or negative result from the native call yields an empty array.
        if (result > 0) {
            return java.util.Arrays.copyOf(decodeData, result * channels);
        } else {
            return new short[0];
        }
    }


    // Release decoder resources
    public void release() {
        // A negative handle is treated as never created. utils is nulled afterwards, so a second
        // release does nothing and decode must not be called again.
        if (utils != null && decoderHandle >= 0) {
            if (this.channels > 2) {
                utils.destroyMsDecoder(decoderHandle);
            } else {
                utils.destroyDecoder(decoderHandle);
            }
        }
        utils = null;
    }

}
