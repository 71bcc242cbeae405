/*
 * Describes a recorded file by sessionId and byte size, with an attribute and a scene that
 * defaults to 1. Static helpers convert between byte counts and durations. They treat each packet
 * as 80 × lossRateLevel bytes worth 20 units of duration, and for Ogg they add per-page header
 * bytes. Equality and the hash rest on sessionId alone.
 */
package com.torsatec.penblesdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

public class BleFile implements Parcelable {
    public final long sessionId;
    public final long fileSize;

    public int attribute;//文件属性
    public int scene = 1;//场景，4 表示音乐

    public BleFile(long sessionId, long fileSize, int attribute) {
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        this.attribute = attribute;
    }

    public BleFile(long sessionId, long fileSize, int attribute, int scene) {
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        this.attribute = attribute;
        this.scene = scene;
    }


    public BleFile(Parcel in) {
        sessionId = in.readLong();
        fileSize = in.readLong();
    }

    public static final Creator<BleFile> CREATOR = new Creator<BleFile>() {
        @Override
        public BleFile createFromParcel(Parcel in) {
            return new BleFile(in);
        }

        @Override
        public BleFile[] newArray(int size) {
            return new BleFile[size];
        }
    };

    public int getAttribute() {
        return attribute;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getScene() {
        return scene;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Counts whole packets and multiplies by 20: fileSize 16000 at lossRateLevel 2 is 16000 / 160
     * = 100 packets, giving 2000. A lossRateLevel of 0 throws ArithmeticException.
     */
    public static long calculateOpusDuration(long fileSize, int lossRateLevel) {
        return fileSize / (20 * 4L * lossRateLevel) * 20L;
    }

    /**
     * Inverse of calculateOpusDuration, truncated to a whole packet: duration 2010 at level 2
     * gives 100 packets, so the offset is 16000.
     */
    public static long calculateOpusOffset(long duration, int lossRateLevel) {
        return duration / 20L * (20L * 4L) * lossRateLevel;
    }

    public static long calculateOpusFileSize(long duration) {
        return duration / 20L * (20L * 4L);
    }

    /**
     * Each page is headerLen + packetLen × pktsPerPage + 51 bytes. Full pages add pktsPerPage
     * packets each, and the leftover bytes add whole packets. With headerLen 27, pktsPerPage 10,
     * level 1 and fileSize 2000, the page is 878 bytes: 2 pages give 20 packets and the 244
     * leftover bytes give 3, so the result is 460.
     */
    public static long calculateOggDuration(int payloadLen, int headerLen, int pktsPerPage, long fileSize, int lossRateLevel) {
        int _packetLen = lossRateLevel * 80;
        long _pageLen = headerLen + _packetLen * pktsPerPage + 51;
        long mod = fileSize % _pageLen;
        mod = mod / _packetLen;
        long _pageCount = fileSize / _pageLen;
        mod = mod + _pageCount * pktsPerPage;
        return mod * 20;
    }

    /**
     * Rounds duration down to whole pages and adds payloadLen as the starting byte. With the
     * numbers above and duration 460, 460 / 200 = 2 pages, giving payloadLen + 1756.
     */
    public static long calculateOggOffset(int payloadLen, int headerLen, int pktsPerPage, long duration, int lossRateLevel) {
        int _pageLen = headerLen + lossRateLevel * 80 * pktsPerPage + 51;
        long mod = duration / (pktsPerPage * 20L);
        mod = mod * _pageLen;
        return payloadLen + mod;
    }

    @Override
    public boolean equals(Object o) {
        // Object.equals is identity, so the same instance matches at once, and otherwise only
        // sessionId is compared.
        if (super.equals(o)) return true;
        if (!(o instanceof BleFile)) return false;
        BleFile bleFile = (BleFile) o;
        return Long.valueOf(sessionId).equals(bleFile.sessionId) ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }

    public boolean isMusic() {
        return scene == 4;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "BleFile{sessionId=%d, fileSize=%d}", sessionId, fileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeLong(fileSize);
    }
}
