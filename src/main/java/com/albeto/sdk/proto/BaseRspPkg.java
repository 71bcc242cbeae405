/*
 * Decodes a framed JSON response: the constructor runs parse, which reads a 24-bit timestamp at
 * offset 0 and an 8-bit version at 3. It then checks the 16-bit type at 4 against getPduType,
 * reads a 16-bit payload length at 6, and decodes that many bytes from offset 8 as UTF-8 JSON into
 * json. Subclasses read their fields from json after super returns and treat a null json as a
 * failed parse.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRspPkg {

    public long pduTimestamp;
    public int pduVersion;
    public int pkgLength;
    public JSONObject json;

    public String tag = getClass().getSimpleName();

    public BaseRspPkg(byte[] byteArray) throws Exception {
        parse(byteArray);
    }

    public void parse(byte[] byteArray) throws Exception {

        pduTimestamp = TntBleCommUtils.getInstance().readInt24(byteArray, 0);

        pduVersion = TntBleCommUtils.getInstance().readInt8(byteArray, 3);

        if (TntBleCommUtils.getInstance().readInt16(byteArray, 4) != getPduType()) {
            throw new Exception(tag + " Mismatch");
        }

        pkgLength = TntBleCommUtils.getInstance().readInt16(byteArray, 6);
        byte[] bsPkg = new byte[pkgLength];

        try {
            // A frame shorter than 8 + pkgLength makes arraycopy throw, e.g. pkgLength 20 in a
            // 25-byte frame needs 28 bytes; the failure is rethrown with the length in its
            // message.
            System.arraycopy(byteArray, 8, bsPkg, 0, pkgLength);
        } catch (Exception e) {
            throw new Exception(tag + " pkgBytes len:" + pkgLength + " Mismatch data length");
        }

        String jsonString = new String(bsPkg, StandardCharsets.UTF_8);

        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // A JSON error is only logged, so json stays null on a first parse.
            BleLogger.error(tag, e, "new response Json error");
        }
    }

    abstract public int getPduType();

    public int getPduVersion() {
        return pduVersion;
    }

    @Override
    public String toString() {
        return "BaseRspPkgBean{" +
                "pduVersion=" + pduVersion + "}";
    }
}
