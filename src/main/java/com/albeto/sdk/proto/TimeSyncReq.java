/*
 * Sends a time stamp in seconds and a UTC offset as hours and minutes. The default constructor
 * takes the current time and the device's time zone, and the second constructor takes the values
 * given. enPkg appends a 4-byte stamp, then one byte each for hours and minutes, after the header.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.TimeZone;

public class TimeSyncReq extends BleCommand {
    public int timeZoneHours = 0;
    public int timeZoneMinutes = 0;
    public final long stamp;

    public static final int MILLIS_PER_MINUTE = 60_000;
    public static final int MINUTES_PER_HOUR = 60;

    public TimeSyncReq() {
        long now = System.currentTimeMillis();
        stamp = now / 1000;

        BleLogger.error("err", "stamp:" + stamp);

        // Get the default time zone of the device
        TimeZone tz = TimeZone.getDefault();

        // The offset is taken at now, so it includes any daylight saving in effect at that moment.
        TimeZoneOffset offset = offsetOf(tz, now);
        this.timeZoneHours = offset.hours;
        this.timeZoneMinutes = offset.minutes;

        BleLogger.error("err", "timeZone:" + timeZoneHours + ", min:" + timeZoneMinutes);
    }

    public static TimeZoneOffset offsetOf(TimeZone tz, long now) {
        // Integer division truncates toward zero, so both parts carry the offset's sign: UTC+5:30
        // gives 330 minutes, hours 5 and minutes 30, while UTC-3:30 gives -210, hours -3 and
        // minutes -30.
        int totalMinutes = tz.getOffset(now) / MILLIS_PER_MINUTE;
        int hours = totalMinutes / MINUTES_PER_HOUR;
        int minutes = totalMinutes % MINUTES_PER_HOUR;
        return new TimeZoneOffset(hours, minutes);
    }

    public static final class TimeZoneOffset {
        public final int hours;
        public final int minutes;

        public TimeZoneOffset(int hours, int minutes) {
            this.hours = hours;
            this.minutes = minutes;
        }
    }

    public TimeSyncReq(long stamp, int hours, int minutes) {
        this.stamp = stamp;
        this.timeZoneHours = hours;
        this.timeZoneMinutes = minutes;
    }

    @Override
    public int getBleRequestType() {
        return 4;
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public byte[] enPkg() {
        byte[] header = packHead();
        if (header.length <= 0) {
            // An empty header from packHead is returned with no payload.
            return header;
        }
        byte[] p = TntBleCommUtils.getInstance().toBytes4(stamp);
        byte[] tz = TntBleCommUtils.getInstance().toBytes1(timeZoneHours);
        byte[] min = TntBleCommUtils.getInstance().toBytes1(timeZoneMinutes);
        return byteMergeAll(header, p, tz, min);
    }
}
