/*
 * Builds a mode command packet of request type 0xE; in mode 2 with sub-mode 1 it also carries a
 * start level and an end level, converted to raw volume values.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class PackedLevelPkg extends BleCommand {
    public final static int MODE_ONE = 1;
    public final static int MODE_TWO = 2;

    public int mode;
    public int subMode;
    public int startLevel;
    public int endLevel;


    public PackedLevelPkg(int mode, int subMode, int startLevel, int endLevel) {
        this.mode = mode;
        this.subMode = subMode;
        this.startLevel = startLevel;
        this.endLevel = endLevel;
    }

    /**
     * 等级转换为原始音量值
     */
    public static int rawFromLevel(int lv) {
        // Computes (1500 - 7·lv)·5 shifted left by 6; lv 100 gives (1500 - 700)·5 = 4000, which
        // becomes 256000.
        return (int) ((1500 - lv * 7) * 5) << 6;
    }

    /**
     * Reverses rawFromLevel, so 256000 maps back to 100; integer division drops remainders, so
     * only raw values made by rawFromLevel round-trip exactly.
     */
    public static int levelFromRaw(int raw) {

        return (1500 - (raw >> 6) / 5) / 7;
    }

    @Override
    public int getBleRequestType() {
        return 0xE;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }


    /**
     * The packet is the head, then one mode byte, then for mode 2 a sub-mode byte, and for
     * sub-mode 1 two 4-byte raw volumes; an empty head is returned unchanged instead of being
     * extended.
     */
    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        if (head.length <= 0) {
            return head;
        }
        byte[] modeBytes = TntBleCommUtils.getInstance().toBytes1(mode);
        if (mode == 0x02) {
            byte[] subModeBytes = TntBleCommUtils.getInstance().toBytes1(subMode);
            if (subMode == MODE_ONE) {
                int startVolume = rawFromLevel(startLevel);
                int endVolume = rawFromLevel(endLevel);
                byte[] startVolumeBytes = TntBleCommUtils.getInstance().toBytes4(startVolume);
                byte[] endVolumeBytes = TntBleCommUtils.getInstance().toBytes4(endVolume);
                return byteMergeAll(head, modeBytes, subModeBytes, startVolumeBytes, endVolumeBytes);
            }
            return byteMergeAll(head, modeBytes, subModeBytes);
        }
        return byteMergeAll(head, modeBytes);
    }
}
