/*
 * Parses a state response package into fields at fixed byte offsets. The state code and privacy
 * byte are always read, and each later field is read only when the package is long enough to hold
 * it. Fields beyond the received length keep their Java defaults of 0 or false, so callers cannot
 * tell an absent field from a zero one. The getters expose the parsed values, and getDeviceMode
 * combines the key state code with the state code through ProtocolConstants.DeviceState.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class GetStateRsp extends BaseRsp {

    public final long state;                    //当前蓝牙状态码
    public final boolean privacyEnable;         //当前设备隐私模式
    public boolean keyState;                  //当前 key键 状态
    public boolean usbState;                  //usb 是否连接
    public int keyStateCode;                  //key键 状态码
    public int scene;                         //场景值
    public long sessionId;                    //录音ID
    public int findMyState;                   //"findMy" 功能的开启状态
    public int deviceFlags;                   //用来表述设备内部状态的flag
    public int extraFlags;                    //用来表述设备内部状态的flag

    /**
     * Reads offsets 3 to 7 without a length check, and the nested checks then guard each optional
     * read. For example, a 16-byte package fills everything through findMyState, while deviceFlags
     * and extraFlags stay 0.
     */
    @SuppressWarnings("all")
    public GetStateRsp(byte[] pkg) throws Exception {
        super(pkg);
        BleLogger.error("dbg", "get secnes-" + ByteUtils.bytesToHex(pkg));
        this.state = TntBleCommUtils.getInstance().readInt32(pkg, 3);
        this.privacyEnable = TntBleCommUtils.getInstance().readInt8(pkg, 7) == 1;
        if (pkg.length >= 9) {
            keyStateCode = TntBleCommUtils.getInstance().readInt8(pkg, 8);
            keyState = keyStateCode == 1;
            if (pkg.length >= 10) {
                usbState = TntBleCommUtils.getInstance().readInt8(pkg, 9) == 1;
                // Scene and sessionId are read together because sessionId takes the four bytes at
                // offsets 11 to 14, so both need at least 15 bytes.
                if (pkg.length >= 15) {
                    BleLogger.error("dbg", "get secnes-----------");
                    scene = TntBleCommUtils.getInstance().readInt8(pkg, 10);
                    sessionId = TntBleCommUtils.getInstance().readInt32(pkg, 11);

                    if (pkg.length >= 16) {
                        findMyState = TntBleCommUtils.getInstance().readInt8(pkg, 15);
                        if (pkg.length >= 17) {
                            deviceFlags = TntBleCommUtils.getInstance().readInt8(pkg, 16);
                            if (pkg.length >= 18) {
                                extraFlags = TntBleCommUtils.getInstance().readInt8(pkg, 17);
                            }
                        }
                    }
                }
            }
        }
    }

    public long getKeyStateCode() {
        return keyStateCode;
    }

    public int getScene() {
        return scene;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Both codes feed the lookup, and keyStateCode is 0 when the package ended before offset 8.
     */
    public ProtocolConstants.DeviceState getDeviceMode() {
        return ProtocolConstants.DeviceState.fromCodes(keyStateCode, state);
    }

    public long getState() {
        return state;
    }

    public int getFindMyState() {
        return findMyState;
    }

    public int getExtraFlags() {
        return extraFlags;
    }

    public int getDeviceFlags() {
        return deviceFlags;
    }

    public boolean isKeyState() {
        return keyState;
    }

    public boolean isPrivacyEnable() {
        return privacyEnable;
    }

    public boolean isUsbState() {
        return usbState;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetStateRsp{state=%d, privacyEnable=%s, keyState=%s, " +
                "usbState=%s,findMyState=%s, scene=%d, sessionId=%d}", state, privacyEnable, keyState, usbState, findMyState, scene, sessionId);
    }

    @Override
    public int getPduType() {
        return 3;
    }
}
