/*
 * Process-wide singleton that gathers eye data frames for one run. start() must come first: it
 * stamps the run with the current epoch seconds, clears any earlier result and stores the request
 * type. receivePacket accepts only frames carrying that stamp; the first one builds the
 * SyncEyeDataRsp, and every accepted frame adds to its file list.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class EyeDataCollector {
    public static EyeDataCollector instance;

    public static EyeDataCollector getInstance() {
        if (instance == null) {
            synchronized (EyeDataCollector.class){
                if(instance == null){
                    instance = new EyeDataCollector();
                }
            }
        }
        return instance;
    }

    public SyncEyeDataRsp data;
    public long startTime;
    public int requestType;

    public SyncEyeDataRsp getData() {
        return data;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isComplete() {
        if(data != null) {
            // Stays false until the first matching frame arrives. After that it compares the
            // announced total with the files parsed so far.
            return data.getTotals() == data.getFileList().size();
        } else {
            return false;
        }
    }

    /**
     * 设置设备类型并重新开始收集
     */
    public void start(int deviceType) {
        startTime = System.currentTimeMillis() / 1000;
        data = null;
        this.requestType = deviceType;
    }

    public void receivePacket(byte[] value) throws Exception {
        long eyeTime = TntBleCommUtils.getInstance().readInt32(value, 3);
        // Frames whose 32-bit value at offset 3 differs from the run's start time are dropped
        // without error, so packets from an earlier run are ignored.
        if (eyeTime == getStartTime()) {
            if (data == null) {
                data = new SyncEyeDataRsp(value);
            }
            data.parseFileList(value, requestType);
        }
    }
}
