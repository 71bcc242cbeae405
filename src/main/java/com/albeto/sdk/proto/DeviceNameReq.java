/*
 * Extends the device-key request with a fixed 8-byte name field and a length-prefixed payload,
 * both appended after the parent's bytes.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class DeviceNameReq extends DeviceKeyReq{
    public final String deviceName;
    public final String payload;

    public DeviceNameReq(int subType,int option, String deviceKey, int version,String deviceName,String payload) {
        super(subType,option, deviceKey, version);
        this.deviceName = deviceName;
        this.payload = payload;
    }

    @Override
    public byte[] enPkg() {
        // With both values null, the parent packet goes out unchanged, without the name field or
        // the length byte.
        if(deviceName == null && payload == null){
            return super.enPkg();
        }
        byte[] data = super.enPkg();
        byte[] nameData = new byte[8];
        // Name bytes use the platform default charset. Bytes past the eighth are dropped and a
        // shorter name is zero-padded, so "PEN" fills three bytes and leaves five zeros.
        if(deviceName != null && deviceName.length() > 0){
            byte[] tmpNameData = deviceName.getBytes();
            for(int i=0;i<tmpNameData.length;i++){
                if(i<8){
                    nameData[i] = tmpNameData[i];
                }
            }
        }
        // The length byte counts encoded payload bytes, not characters. An empty or null payload
        // still sends the name field and a length byte of 0.
        if(payload != null && payload.length() > 0){
            return byteMergeAll(data,nameData,
                    TntBleCommUtils.getInstance().toBytes1(payload.getBytes().length),
                    payload.getBytes());
        } else {
            return byteMergeAll(data,nameData,
                    TntBleCommUtils.getInstance().toBytes1(0));
        }
    }
}
