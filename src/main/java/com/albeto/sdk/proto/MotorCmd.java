/*
 * Holds a left/right motor instruction and serialises it to a fixed 13-byte payload after
 * range-checking every numeric field. Values are set through the constructor or setters with no
 * checks; all validation happens in encode, so an out-of-range value only surfaces when the
 * command is built for sending.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class MotorCmd {
    public boolean leftEnable;

    public boolean rightEnable;

    public int leftSpeed;

    public int rightSpeed;

    public int stopTime;

    public int leftDegreeEnd;

    public int rightDegreeEnd;

    /**
     * Leaves every field at zero or false, which encode rejects until both speeds are set to 1 or
     * more.
     */
    public MotorCmd() {}

    public void setLeftEnable(boolean leftEnable) {
        this.leftEnable = leftEnable;
    }

    public void setRightEnable(boolean rightEnable) {
        this.rightEnable = rightEnable;
    }

    public int getLeftSpeed() {
        return leftSpeed;
    }

    public void setRightSpeed(int rightSpeed) {
        this.rightSpeed = rightSpeed;
    }

    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

    public int getRightSpeed() {
        return rightSpeed;
    }

    public int getStopTime() {
        return stopTime;
    }

    public boolean isLeftEnable() {
        return leftEnable;
    }

    public boolean isRightEnable() {
        return rightEnable;
    }

    @Override
    public String toString() {
        return "MotorCmd{" +
                "leftEnable=" + leftEnable +
                ", rightEnable=" + rightEnable +
                ", leftSpeed=" + leftSpeed +
                ", rightSpeed=" + rightSpeed +
                ", stopTime=" + stopTime +
                ", leftDegreeEnd=" + leftDegreeEnd +
                ", rightDegreeEnd=" + rightDegreeEnd +
                '}';
    }

    /**
     * Stores values as given; ranges are checked only in encode.
     */
    public MotorCmd(boolean leftEnable, boolean rightEnable, int leftSpeed, int rightSpeed, int stopTime, int leftDegreeEnd, int rightDegreeEnd) {
        this.leftEnable = leftEnable;
        this.rightEnable = rightEnable;
        this.leftSpeed = leftSpeed;
        this.rightSpeed = rightSpeed;
        this.stopTime = stopTime;
        this.leftDegreeEnd = leftDegreeEnd;
        this.rightDegreeEnd = rightDegreeEnd;
    }

    public void setLeftDegreeEnd(int leftDegreeEnd) {
        this.leftDegreeEnd = leftDegreeEnd;
    }

    public void setLeftSpeed(int leftSpeed) {
        this.leftSpeed = leftSpeed;
    }

    public void setRightDegreeEnd(int rightDegreeEnd) {
        this.rightDegreeEnd = rightDegreeEnd;
    }

    /**
     * Packs the enable flags into bits: left sets bit 0 and right bit 1, so both enabled gives 3
     * and neither gives 0.
     */
    public final int getFlags() {
        int flags = 0x00;
        if (leftEnable) flags += 0x0001;
        if (rightEnable) flags += 0x0002;
        return flags;
    }

    public int getRightDegreeEnd() {
        return rightDegreeEnd;
    }

    /**
     * Payload order is flags, left speed and right speed as one byte each, stop time as two bytes,
     * then each end degree as four bytes after PackedLevelPkg.rawFromLevel, 13 bytes in total.
     * Throws IllegalArgumentException on the first failing check.
     */
    public byte[] encode() throws IllegalArgumentException {

        // sanitize
        if (leftSpeed < 1 || leftSpeed > 10) {
            throw new IllegalArgumentException("leftSpeed must be in range [1,10]");
        }
        if (rightSpeed < 1 || rightSpeed > 10) throw new IllegalArgumentException("rightSpeed must be in rang [1, 10]");
        // A stop time of zero passes; only negatives are rejected.
        if (stopTime < 0) throw new IllegalArgumentException("stopTime must be positive");
        // End degrees accept -700 to 100 inclusive, e.g. -700 passes and -701 throws.
        if (leftDegreeEnd < -700 || leftDegreeEnd > 100) throw new IllegalArgumentException("leftDegreeEnd must be in rang [-700, 100]");
        if (rightDegreeEnd < -700 || rightDegreeEnd > 100) throw new IllegalArgumentException("rightDegreeEnd must be in rang [-700, 100]");

        // serialize
        return ByteUtils.concatBytes(
                TntBleCommUtils.getInstance().toBytes1(getFlags()),
                TntBleCommUtils.getInstance().toBytes1(leftSpeed),
                TntBleCommUtils.getInstance().toBytes1(rightSpeed),
                TntBleCommUtils.getInstance().toBytes2(stopTime),
                TntBleCommUtils.getInstance().toBytes4(PackedLevelPkg.rawFromLevel(leftDegreeEnd)),
                TntBleCommUtils.getInstance().toBytes4(PackedLevelPkg.rawFromLevel(rightDegreeEnd)));
    }

    public int getLeftDegreeEnd() {
        return leftDegreeEnd;
    }
}
