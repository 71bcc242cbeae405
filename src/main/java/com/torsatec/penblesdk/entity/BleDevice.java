/*
 * Describes a scanned BLE device: immutable identity and firmware fields set by one of three
 * constructors, plus mutable audio settings with defaults. versionName is built once from
 * versionType and versionCode. Together with manufacturerCode, projectCode and serialNumber, it
 * defines equality and the hash. getWiFiName and getWiFiPwd derive hotspot credentials from the
 * tail of serialNumber, and the name prefix is chosen by projectCode and, for some projects, by
 * versionCode or portVersion. Parcelable support writes and reads the identity fields in one fixed
 * order.
 */
package com.torsatec.penblesdk.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.albeto.sdk.proto.ByteUtils;
import com.albeto.sdk.proto.ProtocolConstants;

import java.util.Locale;
import java.util.Objects;

public class BleDevice implements Parcelable {

    public final int protocolVersion;  // 表示默认的BLe通信协议版本

    public final String name; // 设备名称
    /*
     *设备mac地址
     * */
    public final String macAddress;
    /*
     *设备rssi值.
     * */
    public final int rssi;
    /*
     *设备厂家ID.
     * */
    public final int manufacturerCode;
    /*
     *项目编号.
     * */
    public final long projectCode;
    /*
     *固件版本类型
     * */
    public String versionType;
    /*
     * 由versionType与versionCode拼接而来
     */
    public final String versionName;
    /*
     *固件版本号: 四位的版本编号
     * */
    public int versionCode;

    /**
     * protocolVersion is set to 1 here and in the other two constructors. versionName pads
     * versionCode to four digits, so versionType "V" with versionCode 23 gives "V0023". Calling
     * setVersionType or setVersionCode later leaves versionName unchanged.
     */
    public BleDevice(String name, String macAddress, int rssi, int manufacturerCode, long projectCode,
                     String versionType, int versionCode, String serialNumber, int bindInfo, int portVersion) {
        this.protocolVersion = 1;
        this.name = name;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.manufacturerCode = manufacturerCode;
        this.projectCode = projectCode;
        this.versionType = versionType;
        this.versionCode = versionCode;
        this.versionName = versionType + String.format(Locale.ROOT, "%04d", versionCode);
        this.serialNumber = serialNumber;
        this.bindInfo = bindInfo;
        this.portVersion = portVersion;
    }

    /**
     * Copies the stored versionName rather than rebuilding it, so the copy equals the source even
     * if the source's versionType or versionCode were changed by setters.
     */
    public BleDevice(BleDevice other) {
        this.protocolVersion = 1;
        this.name = other.getName();
        this.macAddress = other.getMacAddress();
        this.rssi = other.getRssi();
        this.manufacturerCode = other.getManufacturerCode();
        this.projectCode = other.getProjectCode();
        this.versionType = other.getVersionType();
        this.versionCode = other.getVersionCode();
        this.versionName = other.getVersionName();
        this.serialNumber = other.getSerialNumber();
        this.bindInfo = other.getBindInfo();
        this.portVersion = other.getPortVersion();
    }

    /*
     *设备序列号
     * */
    public final String serialNumber;

    /*
     *设备绑定信息: 0 或 1 视为正常
     * */
    public final int bindInfo;

    /*
     *端口版本号
     * */
    public final int portVersion;

    /**
     * The audio settings start at the defaults below and change only through their setters, since
     * none of the constructors set them.
     */
    public int vadSensitivity = 1;

    public int vpuGain = 1;

    public int micGain() {
        return 1;
    }

    public int audioChannel = 1;

    public boolean noNsAgc = false;

    public boolean vadOpen = false;

    public boolean ncClose = false;

    public boolean oggAudio = false;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. protocolVersion is not in
     * the parcel and is set to 1. Changing one side without the other shifts every later field.
     */
    public BleDevice(Parcel in) {
        protocolVersion = 1;
        name = in.readString();
        macAddress = in.readString();
        rssi = in.readInt();
        manufacturerCode = in.readInt();
        projectCode = in.readLong();
        versionType = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        serialNumber = in.readString();
        bindInfo = in.readInt();
        portVersion = in.readInt();
    }

    /**
     * Lets Android rebuild a BleDevice from a Parcel through the Parcel constructor.
     */
    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getBindInfo() {
        return bindInfo;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Maps the raw manufacturerCode to a ChipVendor through its fromCode lookup.
     */
    public ProtocolConstants.ChipVendor getManufacturer() {
        return ProtocolConstants.ChipVendor.fromCode(manufacturerCode);
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public String getName() {
        return name;
    }

    public int getPortVersion() {
        return portVersion;
    }

    public long getProjectCode() {
        return projectCode;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionType() {
        return versionType;
    }

    /**
     * Takes the last four characters of serialNumber, so serialNumber must be non-null and at
     * least four characters long, or substring throws. Project codes 712, 880, 881, 882 and 888
     * return a fixed prefix plus those four characters. Any other project gets the device name
     * with a hyphen and the four characters appended, unless ByteUtils.endsWithNumber reports that
     * the name already ends in a number; a null name is returned as null.
     */
    public String getWiFiName() {
        String lastFew;
        int serialLength = serialNumber.length();
        String wifiName = name;

        lastFew = serialNumber.substring(serialLength - 4);
        if (null != wifiName && !ByteUtils.endsWithNumber(wifiName)) {
            wifiName = wifiName + "-" + lastFew;
        }

        // For project 712, versionCode decides the case of the prefix: with a serial ending in
        // 1234, versionCode 22 gives "iZYREC1234" and versionCode 21 gives "IzyRec1234".
        if (projectCode == 712) {
            // IzyRec
            if (versionCode >= 22) {
                return "iZYREC" + lastFew;
            } else {
                return "IzyRec" + lastFew;
            }
        }

        if (projectCode == 888 || projectCode == 880) {
            return "ALBETO" + lastFew;
        } else if(projectCode == 881){
            // For project 881 the prefix depends on portVersion: 20 or above gives "Albeto", lower
            // gives "ALBETO".
            if (portVersion >= 20) {
                return "Albeto" + lastFew;
            }
            return "ALBETO" + lastFew;
        }else if (projectCode == 882){
            return "Albeto" + lastFew;
        }
        // Reached only when projectCode matched none of the cases above.
        return wifiName;
    }

    /**
     * The password is the last eight characters of serialNumber, so a serial shorter than eight
     * characters throws StringIndexOutOfBoundsException.
     */
    public String getWiFiPwd() {
        int serialLength = serialNumber.length();
        String wiFiPwd = serialNumber.substring(serialLength - 8);
        return wiFiPwd;
    }

    /**
     * Ignores MAC address, name, rssi and the audio settings, so the same device seen twice with a
     * different signal strength compares equal. hashCode uses the same four fields to stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDevice)) return false;
        BleDevice device = (BleDevice) o;
        return getManufacturerCode() == device.getManufacturerCode() &&
                getProjectCode() == device.getProjectCode() &&
                Objects.equals(getVersionName(), device.getVersionName()) &&
                Objects.equals(getSerialNumber(), device.getSerialNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getManufacturerCode(), getProjectCode(),
                getVersionName(), getSerialNumber());
    }

    public boolean isBindInfoOk() {
        return bindInfo == 0 || bindInfo == 1;
    }

    public boolean isJT() {
        return projectCode == 708;
    }

    public boolean isNcClose() {
        return ncClose;
    }

    public boolean isNoNsAgc() {
        return noNsAgc;
    }

    public boolean isOggAudio() {
        return oggAudio;
    }

    public boolean isVadOpen() {
        return vadOpen;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public void setNcClose(boolean ncClose) {
        this.ncClose = ncClose;
    }

    public void setNoNsAgc(boolean noNsAgc) {
        this.noNsAgc = noNsAgc;
    }

    public void setOggAudio(boolean oggAudio) {
        this.oggAudio = oggAudio;
    }

    public void setVadOpen(boolean vadOpen) {
        this.vadOpen = vadOpen;
    }

    public void setVadSensitivity(int vadSensitivity) {
        this.vadSensitivity = vadSensitivity;
    }
    
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public void setMicGain(int micGain) {
    }

    public void setVpuGain(int vpuGain) {
        this.vpuGain = vpuGain;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "BleDevice{name='%s', " +
                        "macAddress='%s', rssi=%d, manufacturerCode=%d, projectCode=%d, " +
                        "versionName='%s', " +
                        "serialNumber='%s', bindInfo=%d, portVersion=%d}",
                name, macAddress, rssi, manufacturerCode, projectCode,
                versionName, serialNumber, bindInfo, portVersion);
    }

    public int vadSensitivity() {
        return vadSensitivity;
    }

    public int vpuGain() {
        return vpuGain;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eleven identity values in the order the Parcel constructor reads them;
     * protocolVersion is left out because every constructor sets it to 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(macAddress);
        dest.writeInt(rssi);
        dest.writeInt(manufacturerCode);
        dest.writeLong(projectCode);
        dest.writeString(versionType);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(serialNumber);
        dest.writeInt(bindInfo);
        dest.writeInt(portVersion);
    }
}
