/*
 * Keeps a type-117 frame as a hex string and reads its result from byte 3.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class FileDataCheckRsp extends BaseRsp {
    public int result;
    public String hexString;

    public FileDataCheckRsp(byte[] byteArray, int length) throws Exception {
        super(byteArray);

        hexString = ByteUtils.bytesToHex(byteArray);

        // A 3-byte frame passes the type check but has no result byte, so result stays 0 and only
        // hexString is set.
        if (byteArray.length < 4) {
            return;
        }
        result = TntBleCommUtils.getInstance().readInt8(byteArray, 3);

    }

    public int getResult() {
        return result;
    }

    @Override
    public int getPduType() {
        return 117;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "oriByteStr = [%s] FileDataCheckRsp{" +
                "result=%d" +
                "} ", hexString, result);
    }
}
