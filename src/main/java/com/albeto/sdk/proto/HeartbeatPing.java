/*
 * Reads battery fields from the JSON of a type-3 frame: "volume" gives the level, "voltage" the
 * voltage, and a "charging" value of 1 sets the charging flag.
 */
package com.albeto.sdk.proto;

public class HeartbeatPing extends BaseRspPkg {

    public int batteryLevel;

    public boolean charging;

    public int batteryVoltage;

    //pkgBean
    public HeartbeatPing(byte[] byteArray) throws Exception {
        super(byteArray);

        // A null json or an absent key leaves the field at 0 or false, so a missing value looks
        // the same as a real zero.
        if (json != null) {
            if (json.has("volume")) {
                batteryLevel = json.getInt("volume");
            }
            if (json.has("voltage")) {
                batteryVoltage = json.getInt("voltage");
            }
            if (json.has("charging")) {
                charging = json.getInt("charging") == 1;
            }
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public boolean isCharging() {
        return charging;
    }

    @Override
    public int getPduType() {
        return 3;
    }

    @Override
    public String toString() {
        return "HeartbeatPing{" +
                "batteryLevel=" + batteryLevel +
                ", batteryVoltage=" + batteryVoltage +
                ", charging=" + charging +
                "} " + super.toString();
    }
}
