/*
 * Collects motor commands sent as a series of frames of type 0x13. The constructor reads status at
 * byte 3. When status is 0 it takes the total count at byte 4 and parses the first frame, which
 * must carry index 1; the caller passes later frames to parseCmd. Any index out of sequence sets
 * status to -1 and empties the list.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GetMotorCmdsRsp extends BaseRsp {

    public int status;
    /**
     * totals is 0 whenever the first status is nonzero, so every later parseCmd call fails the
     * index check.
     */
    public final int totals;

    public final ArrayList<MotorCmd> motorCmds;

    public GetMotorCmdsRsp(byte[] byteArray) throws Exception {
        super(byteArray);

        status = TntBleCommUtils.getInstance().readInt8(byteArray, 3);

        motorCmds = new ArrayList<>();

        if (status == 0) {
            totals = TntBleCommUtils.getInstance().readInt8(byteArray, 4);
            int index = TntBleCommUtils.getInstance().readInt8(byteArray, 5);

            BleLogger.warn("tag", "totals:" + totals + " , index:" + index);

            // The first packet must carry index 1
            if (index != 1) {
                status = -1;
                return;
            }
            parseCmd(byteArray);
        } else {
            totals = 0;
        }
    }

    /**
     * Parses one command packet; an out-of-order index marks the response as failed.
     */
    public void parseCmd(byte[] byteArray) {
        int index = TntBleCommUtils.getInstance().readInt8(byteArray, 5);

        BleLogger.warn("tag", "index:" + index + ", list.size:" + motorCmds.size());

        // Indexes run from 1 to totals in order; e.g. with totals 3 and two commands stored, only
        // index 3 is accepted, and index 4 would exceed totals.
        if ((index != motorCmds.size() + 1) || (index > totals)) {
            status = -1;
            motorCmds.clear();
            return;
        }
        int cmdType = TntBleCommUtils.getInstance().readInt8(byteArray, 6);

        int leftSpeed = TntBleCommUtils.getInstance().readInt8(byteArray, 7);

        int rightSpeed = TntBleCommUtils.getInstance().readInt8(byteArray, 8);

        // Layout after the index: byte 6 is the type, bytes 7 and 8 the speeds, a 16-bit stop time
        // sits at 9, and 32-bit raw levels at 11 and 15 go through levelFromRaw.
        int timeStop = TntBleCommUtils.getInstance().readInt16(byteArray, 9);

        int leftMotorLevel = (int) TntBleCommUtils.getInstance().readInt32(byteArray, 11);

        int rightMotorLevel = (int) TntBleCommUtils.getInstance().readInt32(byteArray, 15);

        MotorCmd cmd = new MotorCmd(hasForward(cmdType), hasBackward(cmdType), leftSpeed, rightSpeed, timeStop, PackedLevelPkg.levelFromRaw(leftMotorLevel), PackedLevelPkg.levelFromRaw(rightMotorLevel));

        BleLogger.warn("tag", "cmd:" + cmd);

        motorCmds.add(cmd);
    }

    /**
     * Type 3 sets both forward and backward; a type other than 1, 2 or 3 sets neither.
     */
    public final boolean hasForward(int cmdType) {
        return cmdType == 0x01 || cmdType == 0x03;
    }

    public final boolean hasBackward(int cmdType) {
        return cmdType == 0x02 || cmdType == 0x03;
    }

    public int getStatus() {
        return status;
    }

    public int getTotals() {
        return totals;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "GetMotorCmdsRsp{" +
                "totals=%d, motorCmdList=%d" +
                "}", totals, motorCmds.size());
    }

    public ArrayList<MotorCmd> getMotorCmds() {
        return motorCmds;
    }

    @Override
    public int getPduType() {
        return 0x13;
    }
}
