/*
 * Wraps a native Opus encoder handle from OpusUtils, using the multistream calls when there are
 * more than 2 channels and the plain ones otherwise. The constructor creates the handle and encode
 * compresses one PCM buffer per call. release frees the handle and clears utils, so a second
 * release does nothing and an encode after release fails on the null utils.
 */
package com.albeto.sdk.proto;

import android.util.Log;

import com.torsatec.penblesdk.utils.OpusUtils;

/**
 * encode utils class; uses the multistream encoder for more than two channels
 */
public class OpusEncoder {

    public static final String TAG = "OpusEncode";
    public static final int SAMPLE_RATE = 16000; // 16kHz
    public static final int COMPLEXITY = 3;

    /**
     * encode and release choose the API by this value, so it must keep the channel count the
     * handle was created with.
     */
    public int channels = 1;

    public static OpusEncoder ofChannels(int channels) {
        return new OpusEncoder(SAMPLE_RATE, channels, COMPLEXITY);
    }

    public static OpusEncoder createMono() {
        return new OpusEncoder(SAMPLE_RATE, 1, COMPLEXITY);
    }

    public static OpusEncoder ofRateAndChannels(int rate, int ch) {
        return new OpusEncoder(rate, ch, COMPLEXITY);
    }

    public static OpusEncoder create(int rate, int ch, int complexity) {
        return new OpusEncoder(rate, ch, complexity);
    }

    public OpusUtils utils;
    public final long encoderHandle; // encoder

    public OpusEncoder(int rate, int ch, int cp) {
        utils = OpusUtils.getInstance();
        this.channels = ch;
        if (ch > 2) {
            encoderHandle = utils.createMsEncoder(rate, ch, cp);
        } else {
            encoderHandle = utils.createEncoder(rate, ch, cp);
        }
    }

    /**
     * @return Returns an empty array when the encoding fails
     */
    public byte[] encode(short[] pcmData) {
        // 编码输出缓冲区
        byte[] mEncodeData = new byte[pcmData.length / 4];

        // The output buffer holds a quarter as many bytes as there are input samples, e.g. 320
        // samples give 80 bytes; len is the byte count written.
        int len;
        if (this.channels <= 2) {
            len = utils.encode(encoderHandle, pcmData, 0, mEncodeData);
        } else {
            len = utils.encodeMs(encoderHandle, pcmData, 0, mEncodeData);
        }

        Log.d(TAG, "encode result: " + len);
        if (len > 0) {
            byte[] temData = new byte[len];
            System.arraycopy(mEncodeData, 0, temData, 0, len);
            return temData;
        } else {
            return new byte[0];
        }
    }

    // release the resources
    public void release() {
        if (utils != null && encoderHandle >= 0) {
            if (this.channels > 2) {
                utils.destroyMsEncoder(encoderHandle);
            } else {
                utils.destroyEncoder(encoderHandle);
            }
        }
        utils = null;
    }

}
