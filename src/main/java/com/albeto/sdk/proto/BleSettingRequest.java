/*
 * Builds a device-setting command packet. The constructors record an access type, a numeric key, a
 * value and an extra. enPkg appends the type and key bytes to the header, and adds the value only
 * for a SETTING access.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class BleSettingRequest extends BleCommand {

    public final ProtocolConstants.DeviceSettings.SettingAccess settingType;
    public final int        settingKey;
    public final long       settingValue;
    public final long settingExtra;

    /**
     * Delegates to the int-key constructor, passing the item's numeric code as the key.
     */
    public BleSettingRequest(ProtocolConstants.DeviceSettings.SettingAccess cmdType, ProtocolConstants.DeviceSettings.SettingItem key, long value, long extra) {
        this(cmdType, key.getCode(), value, extra);
    }

    public BleSettingRequest(ProtocolConstants.DeviceSettings.SettingAccess cmdType, int key, long value, long extra) {
        this.settingType = cmdType;
        this.settingKey = key;
        this.settingValue = value;
        this.settingExtra = extra;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 8;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // An empty header is returned as it is, with no type, key or value bytes appended.
        if (head.length <= 0) {
            return head;
        }
        byte[] type = TntBleCommUtils.getInstance().toBytes1(settingType.getCode());
        byte[] key = TntBleCommUtils.getInstance().toBytes2(settingKey);
        // Only a SETTING access carries the value, written as four bytes after the key. Every
        // other access type sends just the one-byte type and the two-byte key.
        if (settingType == ProtocolConstants.DeviceSettings.SettingAccess.SETTING) {
            return byteMergeAll(head, type, key, TntBleCommUtils.getInstance().toBytes4(settingValue));
        }
        return byteMergeAll(head, type, key);
    }
}
