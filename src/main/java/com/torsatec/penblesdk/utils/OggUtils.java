/*
 * Forwards Ogg output work to native code in the jni_ogg library. The Java class keeps no state of
 * its own, and initEncoder only fills in the fixed SAMPLE_RATE and FRAME_SIZE constants before it
 * calls the native init.
 */
package com.torsatec.penblesdk.utils;

public class OggUtils {


    public static final int SAMPLE_RATE = 16000;
    public int initEncoder(String filePath,int channels){
        return init(filePath, SAMPLE_RATE, channels, FRAME_SIZE); // SAMPLE_RATE=16000, FRAME_SIZE=320
    }
    public static final int FRAME_SIZE = 320;

    static {
        // Runs when the class is first initialised, so a missing library fails even getInstance
        // with an UnsatisfiedLinkError.
        System.loadLibrary("jni_ogg");
    }
    public static OggUtils instance = null;
    public static OggUtils getInstance(){
        if(instance==null){
            synchronized (OggUtils.class){
                if(instance==null){
                    instance = new OggUtils();
                }
            }
        }
        return instance;
    }

   public native int init(String oggPath, int sampleHZ, int channels, int bitrate);


    public native int putPkg(byte[] data,int dataSize);

    public native void destroy();

}
