package com.albeto.sdk.proto;

/**
 * 工厂类 用于创建编解码对象
 */
public class CodecFactory {
    public static BleNamedCommand<byte[]> createNamedChannel(String entry, int multiplier) {
        return new OpusOggProcessor(entry, multiplier);
    }
    
    public static TypedStream<byte[], byte[], short[]> createFrameCodec() {
        return new OggPcmDecoder(AgentManager.multiplier);
    }
    
    public static BleCommand2<byte[], short[]> createPackCodec() {
        return new OpusPcmProcessor(AgentManager.multiplier);
    }
    
    public static StreamBuffer<byte[]> createSink() {
        return new VoiceDataReceiver();
    }
    
    
    public static BleCommand2<short[], byte[]> createShortSink() {
        return new PcmToOpusEncoder(AgentManager.multiplier);
    }
    
    public static BleCommand2<byte[], byte[]> createEncoder() {
        return new OggOpusPacketizer(AgentManager.multiplier);
    }
    
    
    public static TypedStream<byte[], byte[], short[]> createFrameCodec(int multiplier) {
        return new OggPcmDecoder(multiplier);
    }
    
    public static BleCommand2<byte[], short[]> createPackCodec(int multiplier) {
        return new OpusPcmProcessor(multiplier);
    }
    
    public static BleCommand2<short[], byte[]> createSink(int multiplier) {
        return new PcmToOpusEncoder(multiplier);
    }
    
    public static BleCommand2<byte[], byte[]> createEncoder(int multiplier) {
        return new OggOpusPacketizer(multiplier);
    }
    
    public static BleCommand2<byte[], short[]> createWavToPcm(boolean downmix) {
        return new Wav2PcmConverter(downmix);
    }
    
    public static BleCommand2<byte[], short[]> createWavToPcm(int channels, int sampleRate, boolean downmix) {
        return new Wav2PcmConverter(channels, sampleRate, downmix);
    }
    
}
