/*
 * Exposes native Opus encoding and decoding from the opusJni library through one shared instance.
 * Each create method returns an opaque long handle that Java never inspects. No Java field records
 * that handle, so the caller must keep it and pass it back to encode, decode and the destroy call.
 * The Ms methods form a parallel set with their own create, encode, decode and destroy calls.
 */
package com.torsatec.penblesdk.utils;

public class OpusUtils {
    
    static {
        // Loaded when the class is initialised, so a missing library surfaces as an
        // UnsatisfiedLinkError on first use.
        System.loadLibrary("opusJni");
    }
    public static OpusUtils instance = null;
    /**
     * Lazily builds one shared instance. The second null check runs under the class lock, so two
     * threads that both pass the first check still create only one instance.
     */
    public static OpusUtils getInstance(){
        if(instance==null){
            synchronized (OpusUtils.class){
                if(instance==null){
                    instance = new OpusUtils();
                }
            }
        }
        return instance;
    }

    
    /**
     * 销毁Opus编码器
     * 
     * @param encoderPtr Opus编码器指针
     */
    public native void destroyEncoder(long encoderPtr);
    
    /**
     * 销毁Opus解码器
     * 
     * @param decoderPtr Opus解码器指针
     */
    public native void destroyDecoder(long decoderPtr);

    public native int decode(long decoderPtr, byte[] in, short[] out);

    public native int encode(long encoderPtr, short[] in, int offset, byte[] out);

    /**
     * The returned long is the only reference to the native encoder; if the caller loses it,
     * nothing on the Java side can release that encoder.
     */
    public native long createEncoder(int sr, int channel, int bitrate);

    public native long createDecoder(int sr, int channel);


    /**
     * 创建支持多声道的Opus编码器
     * 
     * @param inputSampleRate 输入采样率
     * @param channels 声道数
     * @param bitrate 比特率
     * @return Opus编码器指针
     */
    public native long createMsEncoder(int inputSampleRate, int channels, int bitrate);
    
    /**
     * 创建支持多声道的Opus解码器
     * 
     * @param sampleRate 采样率
     * @param channels 声道数
     * @return Opus解码器指针
     */
    public native long createMsDecoder(int sampleRate, int channels);
    
    /**
     * 销毁多声道编码器
     * 
     * @param encoderPtr Opus编码器指针
     */
    public native void destroyMsEncoder(long encoderPtr);
    
    /**
     * 销毁多声道解码器
     * 
     * @param decoderPtr Opus解码器指针
     */
    public native void destroyMsDecoder(long decoderPtr);


    /**
     * 使用多声道编码器编码数据
     * 
     * @param encoderPtr Opus编码器指针
     * @param pcmData PCM数据输入
     * @param frameSize 帧大小
     * @param outBuffer 编码后的输出缓冲区
     * @return 编码结果
     */
    public native int encodeMs(long encoderPtr, short[] pcmData, int frameSize, byte[] outBuffer);
    
    /**
     * 使用多声道解码器解码数据
     * 
     * @param decoderPtr Opus解码器指针
     * @param opusData Opus编码数据输入
     * @param pcmBuffer 解码后的PCM数据输出缓冲区
     * @return 解码结果
     */
    public native int decodeMs(long decoderPtr, byte[] opusData, short[] pcmBuffer);
}
