/*
 * Turns a BLE scan result's first manufacturer-specific data entry into a BleDevice by walking a
 * length-prefixed layout. The layout holds a serial, a type mark, a version, model or address
 * bytes, a scan-response word and a bind flag. Parsing is best effort: fields keep their defaults
 * until they are reached, and an exception stops the walk but the device is still built. Two
 * static sets shared by all calls make each distinct payload and each address get logged only once
 * per process.
 */
package com.albeto.sdk.proto;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.torsatec.penblesdk.entity.BleDevice;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.HashSet;
import java.util.Set;

public class BlePackageUtils {
    public static final String TAG = "PkgUtils";
    
    /**
     * Each byte becomes two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A FF
     * " with a trailing space, and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            sb.append(" ");
        }
        return sb.toString().toUpperCase();
    }
    
    /**
     * Scans backward from the last byte while a zero is preceded by another zero, never going
     * below index 2, and the copy length is the final end index. E.g. for {1,2,3,0,0} end starts
     * at 4; i=4 sees two zeros so end becomes 3; i=3 stops because byte 2 is 3; the result is
     * {1,2,3}. Arrays shorter than 2 are returned as they came.
     */
    public static byte[] trimTrailingZeros(byte[] array) {
        if (array.length < 2) {
            return array;
        }
        int end = array.length - 1;
        for (int i = array.length - 1; i > 1; i--) {
            if (array[i] == 0 && array[i] == array[i - 1]) {
                end--;
            } else {
                break;
            }
        }
        // 只剩前两个字节时返回空数组
        if (end <= 1) {
            end = 0;
        }
        byte[] result = new byte[end];
        if (end == 0)
            return result;
        System.arraycopy(array, 0, result, 0, end);
        return result;
    }
    
    /**
     * Hex strings of manufacturer payloads already written to the log; the set grows for the life
     * of the process and is never cleared here.
     */
    public static final Set<String> parsedKeys = new HashSet<>();
    /**
     * Device addresses whose raw-broadcast line has already been logged, with the same lifetime as
     * parsedKeys.
     */
    public static final Set<String> rawKeys = new HashSet<>();
    
    /**
     * Reads the 16-bit value at byte offset 4 of a packet through TntBleCommUtils.
     */
    public static int readCommandId(byte[] bytes) {
        return TntBleCommUtils.getInstance().readInt16(bytes, 4);
    }
    
    public static BleDevice parseBleDevice(ScanResult result) {
        String bleName = result.getDevice().getName();
        String address = result.getDevice().getAddress();
        String model = "";
        long typeSn = 0;
        String typeMark = "V";
        int typeVersion = 0;
        int manufacturerId = 0;
        int rssi = result.getRssi();
        // -1 means no bind value was found; it only changes when the byte just before the bind
        // field equals 1.
        int bindInfo = -1;
        int scanResponse = 0;
        String debugInfo = "";
        // 解析正常结束时才输出原始广播日志
        boolean printRawData = false;
        
        ScanRecord scanRecord = result.getScanRecord();
        try {
            if (scanRecord != null) {
                debugInfo = "[scanRecord != null]";
                SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
                if (null != manufacturerSpecificData && manufacturerSpecificData.size() > 0) {
                    debugInfo = "[scanRecord != null] === [manufacturerSpecificData != null]";
                    // Only the first manufacturer entry is read; any other company IDs in the
                    // record are ignored.
                    manufacturerId = manufacturerSpecificData.keyAt(0);
                    byte[] rspBytes = manufacturerSpecificData.get(manufacturerId);
                    
                    if (null != rspBytes && rspBytes.length > 0) {
                        debugInfo = "[scanRecord != null] === [manufacturerSpecificData != null] === [rspBytes != null]";
                        String key = ByteUtils.bytesToHex(rspBytes);
                        if (null != bleName && !parsedKeys.contains(key)) {
                            String logStr = "BlePackageData: " + " name:[" + bleName + "] ======= [" + key + "]";
                            BleLogger.writeToFile(logStr);
                            parsedKeys.add(key);
                        }
                        
                        // Index trace for [2, s0, s1, 3, 'V', v0, v1, aLen, ...]: the 2 at index 0
                        // reads serial bytes 1–2, curIdx becomes 3, the next length 3 is read and
                        // curIdx becomes 4. The mark is index 4, and pkgLen drops to 2 because the
                        // mark counts in it. The version then spans 5–6, and the address length
                        // sits at 7 with address bytes from 8.
                        int curIdx = 1;
                        int pkgLen = rspBytes[0];
                        // Each length check keeps the next read inside the payload; when one
                        // fails, the remaining fields keep their defaults.
                        if (rspBytes.length > pkgLen + 1) {
                            // The serial is only read when the first segment is exactly two bytes;
                            // otherwise that first byte is taken as the mark segment's length and
                            // the mark is read at index 1.
                            if (pkgLen == 2) {
                                typeSn = TntBleCommUtils.getInstance().readInt(pkgLen * 8, rspBytes, curIdx); //序列号
                                curIdx += pkgLen;
                                pkgLen = rspBytes[curIdx++];
                            }
                            if (rspBytes.length > curIdx + 1) {
                                typeMark = new String(rspBytes, curIdx, 1);
                                curIdx++;
                                pkgLen--;
                                //版本号
                                if (rspBytes.length > curIdx + pkgLen) {
                                    typeVersion = (int) TntBleCommUtils.getInstance().readInt(pkgLen * 8, rspBytes, curIdx);
                                    curIdx += pkgLen;
                                    int addressLen = rspBytes[curIdx++];  //蓝牙地址
                                    int tailIdx = curIdx + addressLen;
                                    if (rspBytes.length > tailIdx) {
                                        byte[] addressBytes = new byte[addressLen];
                                        System.arraycopy(rspBytes, curIdx, addressBytes, 0, addressBytes.length);
                                        int bindFlagLen = 1;
                                        // For these two serials the address field holds text, and
                                        // the scan-response word follows it directly.
                                        if (typeSn == 901 || typeSn == 705) {
                                            long t = 0;
                                            for (int i = 0; i < addressBytes.length; i++) {
                                                if (0 != addressBytes[i]) {
                                                    t++;
                                                }
                                            }
                                            if (t > 0) {
                                                model = new String(addressBytes);
                                            }
                                            scanResponse = TntBleCommUtils.getInstance().readInt16(rspBytes, tailIdx);
                                            // Pointing tailIdx at the last byte makes the bind
                                            // check read the flag from the second-to-last byte and
                                            // the value from the last one.
                                            tailIdx = rspBytes.length - 1;
                                        } else {
                                            if (addressBytes.length < 10) {//地址低于10字节的型号，直接存储序列号为地址的HEX格式
                                                model = ByteUtils.bytesToHex(addressBytes);
                                                if (typeSn == 888 || typeSn == 881) {
                                                    // These scan-response offsets are fixed positions in
                                                    // the payload, not relative to curIdx.
                                                    scanResponse = TntBleCommUtils.getInstance().readInt16(rspBytes, 18);
                                                } else {
                                                    scanResponse = TntBleCommUtils.getInstance().readInt16(rspBytes, 15);
                                                }
                                                tailIdx = rspBytes.length - 1;
                                            } else {
                                                long t = 0;
                                                for (int i = 0; i < addressBytes.length; i++) {
                                                    if (0 != addressBytes[i]) {
                                                        t++;
                                                    }
                                                }
                                                if (t > 0) {
                                                    model = new String(addressBytes);
                                                }
                                                // The byte read here doubles as the flag tested
                                                // below: bindInfo is only taken when this length
                                                // byte is 1, and it is then read from the byte after
                                                // it.
                                                bindFlagLen = rspBytes[tailIdx++];
                                            }
                                        }
                                        if (rspBytes.length >= bindFlagLen + tailIdx
                                                && TntBleCommUtils.getInstance().readInt8(rspBytes, tailIdx - 1) == 1) {
                                            bindInfo = TntBleCommUtils.getInstance().readInt8(rspBytes, tailIdx);
                                        }
                                    }
                                }
                            }
                        }
                        // 型号前三位即为序列号
                        if (model.length() >= 3) {
                            // A non-numeric prefix makes parseInt throw; the catch then keeps the
                            // typeSn read earlier and skips the raw log.
                            typeSn = Integer.parseInt(model.substring(0, 3));
                        }
                    }
                }
            }
            // Reached only when nothing threw, including walks that stopped early at a length
            // check.
            printRawData = true;
        } catch (Exception e) {
            // 解析异常时保留已解析的字段，不输出原始广播日志
        }
        
        // Unnamed devices are never logged here, and this log is keyed by address rather than by
        // payload.
        if (printRawData && null != bleName) {
            try {
                if (!rawKeys.contains(address)) {
                    BleLogger.writeToFile("BlePackageRawData:  name:[" + bleName + "] ======= [" + address
                            + "] ====== printInfo:[" + debugInfo + "]");
                    rawKeys.add(address);
                }
            } catch (Exception e) {
                // 日志写入失败不影响解析结果
            }
        }
        
        // Keeps only ASCII letters, digits, underscore, hyphen and characters in U+2E80–U+9FFF, so
        // the spaces of the hex form are removed before the name lookup and the BleDevice.
        model = model.replaceAll("[^a-zA-Z0-9_\\-\\u2E80-\\u9FFF]", "");
        
        // A name is filled in only when the scan gave none; the first three model characters
        // select one of four fixed names, and any other prefix leaves the name null.
        if (result.getDevice().getName() == null && !model.isEmpty()) {
            String releByPrefix = "";
            if (model.length() >= 3) {
                releByPrefix = model.substring(0, 3);
            } else {
                releByPrefix = model;
            }
            if (releByPrefix.equals("880")) {
                bleName = "Demo Pin";
            } else if (releByPrefix.equals("888")) {
                bleName = "Demo Recorder";
            } else if (releByPrefix.equals("881")) {
                bleName = "Demo Recorder Pro";
            } else if (releByPrefix.equals("882")) {
                bleName = "Demo Pin S";
            }
        }
        return new BleDevice(bleName, address, rssi, manufacturerId,
                typeSn, typeMark, typeVersion, model, bindInfo, scanResponse);
    }
}
