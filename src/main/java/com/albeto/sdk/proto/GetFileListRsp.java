/*
 * Decodes response PDU 11, a file listing sent as a JSON header followed by binary file records.
 * The BaseRspPkg parse step supplies json, pkgLength and pduTimestamp. The constructor and
 * parseHeader copy uid, status and count out of json, while parseFiles turns record bytes into
 * BleFile entries appended to one list that grows across packets.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class GetFileListRsp extends BaseRspPkg {
    public final ArrayList<BleFile> files;
    public long uid;
    public int status;
    public int count = 0;

    public GetFileListRsp(byte[] data) throws Exception {
        super(data);
        // Keys missing from json leave uid, status and count at 0.
        if (json != null) {
            if (json.has("uid")) {
                uid = json.getLong("uid");
            }
            if (json.has("status")) {
                status = json.getInt("status");
            }
            if (json.has("count")) {
                count = json.getInt("count");
            }
        }
        files = new ArrayList<>();
    }

    @Override
    public int getPduType() {
        return 11;
    }

    public void parseFiles(byte[] data) throws Exception {
        // A packet is taken only when its offset equals the number of files already held, so
        // duplicate or out-of-order packets are skipped silently.
        if (json != null && json.has("offset") &&
                json.getInt("offset") == files.size()) {
            // Body length is pduTimestamp minus pkgLength minus the 8 header bytes. For example,
            // 58 - 20 - 8 gives 30 bytes starting at offset 28.
            long bodyLen = pduTimestamp - pkgLength - 8;
            if (data == null || pkgLength < 0 || bodyLen < 0
                    || pkgLength + 8L + bodyLen > data.length) {
                throw new IndexOutOfBoundsException("GetFileListRsp file data length " + bodyLen
                        + " out of range for packet length " + (data == null ? 0 : data.length));
            }
            int dataLen = (int) bodyLen;
            byte[] fileData = new byte[dataLen];
            System.arraycopy(data, pkgLength + 8, fileData, 0, dataLen);
            // 每个文件项 10 字节
            for (int posi = 0; posi + 10 <= dataLen;) {
                // Each record holds a 4-byte index, a 4-byte size and a 2-byte write offset.
                // Trailing bytes fewer than 10 are ignored, so the 30-byte body above yields 3
                // files.
                long index = TntBleCommUtils.getInstance().readInt32(fileData, posi);
                // The posi += 4 inside the argument moves the cursor before the read, so the size
                // is read at posi+4 and the write offset at posi+8.
                long fileSize = TntBleCommUtils.getInstance().readInt32(fileData, posi += 4);
                int wrOffset = TntBleCommUtils.getInstance().readInt16(fileData, posi += 4);
                posi += 2;
                BleFile bleFile = new BleFile(index, fileSize, 0, wrOffset);
                files.add(bleFile);
            }
        }
    }

    public void parseHeader(byte[] data) throws Exception {
        parse(data);
        // Unlike the constructor, keys missing from the new header keep the values taken from the
        // earlier one.
        if (json != null) {
            if (json.has("uid")) {
                uid = json.getLong("uid");
            }
            if (json.has("status")) {
                status = json.getInt("status");
            }
            if (json.has("count")) {
                count = json.getInt("count");
            }
        }
    }

    public ArrayList<BleFile> getFiles() {
        return files;
    }

    public int getStatus() {
        return status;
    }

    public long getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "GetFileListRsp{uid=%d, status=%d, count=%d, fileListSize=%d} %s",
                uid,status,count, files.size(),super.toString());
    }

    public int getCount() {
        return count;
    }
}
