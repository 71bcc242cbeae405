/*
 * Holds one immutable eye data entry as a year, month and day plus a long time value. The
 * constructor sets all four once, and they are readable both as public final fields and through
 * getters.
 */
package com.albeto.sdk.proto;

public class EyeData {
    public final int year;
    public final int month;
    public final int day;
    public final long time;

    public EyeData(int year, int month, int day, long time) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.time = time;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public long getTime() {
        return time;
    }

    public int getYear() {
        return year;
    }

    @Override
    public String toString() {
        return "EyeData{" +
                "year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", time=" + time +
                '}';
    }
}
