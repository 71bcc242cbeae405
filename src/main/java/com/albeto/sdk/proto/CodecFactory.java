/*
 * Central place that builds the audio codec and buffer objects, with each call returning a new
 * instance. The no-argument overloads read the shared static AgentManager.multiplier at call time,
 * so a change to it only affects objects created afterwards. The int overloads pass the multiplier
 * in explicitly. The WAV converter defaults to two channels at 48 kHz in its single-argument form.
 */
package com.albeto.sdk.proto;

/**
 * 工厂类 用于创建编解码对象
 */
public class CodecFactory {
    /**
     * Unlike the other builders, this one never reads the shared multiplier; both the entry string
     * and the multiplier come from the caller.
     */
    public static NamedCodecStream<byte[]> createNamedChannel(String entry, int multiplier) {
        return new OpusOggProcessor(entry, multiplier);
    }
    
    public static TypedStream<byte[], byte[], short[]> createFrameCodec() {
        return new OggPcmDecoder(AgentManager.multiplier);
    }
    
    public static CodecStream<byte[], short[]> createPackCodec() {
        return new OpusPcmProcessor(AgentManager.multiplier);
    }
    
    public static StreamBuffer<byte[]> createSink() {
        return new VoiceDataReceiver();
    }
    
    
    public static CodecStream<short[], byte[]> createShortSink() {
        return new PcmToOpusEncoder(AgentManager.multiplier);
    }
    
    public static CodecStream<byte[], byte[]> createEncoder() {
        return new OggOpusPacketizer(AgentManager.multiplier);
    }
    
    
    public static TypedStream<byte[], byte[], short[]> createFrameCodec(int multiplier) {
        return new OggPcmDecoder(multiplier);
    }
    
    public static CodecStream<byte[], short[]> createPackCodec(int multiplier) {
        return new OpusPcmProcessor(multiplier);
    }
    
    public static CodecStream<short[], byte[]> createShortSink(int multiplier) {
        return new PcmToOpusEncoder(multiplier);
    }
    
    public static CodecStream<byte[], byte[]> createEncoder(int multiplier) {
        return new OggOpusPacketizer(multiplier);
    }
    
    public static CodecStream<byte[], short[]> createWavToPcm(boolean downmix) {
        return new Wav2PcmConverter(downmix);
    }
    
    public static CodecStream<byte[], short[]> createWavToPcm(int channels, int sampleRate, boolean downmix) {
        return new Wav2PcmConverter(channels, sampleRate, downmix);
    }
    
}
