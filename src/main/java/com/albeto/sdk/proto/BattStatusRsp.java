/*
 * Reads a type-9 status frame: byte 3 gives the charging flag and byte 4 the level, stored
 * unchanged.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class BattStatusRsp extends BaseRsp {
    public final boolean charging;
    public final int level;

    public BattStatusRsp(byte[] byteArray) throws Exception {
        super(byteArray);
        //1: charging  0: no charging
        charging = TntBleCommUtils.getInstance().readInt8(byteArray, 3) == 1;

        level = TntBleCommUtils.getInstance().readInt8(byteArray, 4);
    }

    public int getLevel() {
        return level;
    }

    public boolean isCharging() {
        return charging;
    }

    @Override
    public int getPduType() {
        return 9;
    }

    @Override
    public String toString() {
        return "BattStatusRsp{" +
                "charging=" + charging +
                ", level=" + level +
                "} ";
    }
}
