/*
 * Reads OTA package parameters from the JSON body that BaseRspPkg parses: start and end values,
 * payload size, a uid and a send rate. Each key is optional; a missing key, or no JSON at all,
 * leaves that field at 0.
 */
package com.albeto.sdk.proto;

public class WifiOtaPackageInfoRsp extends BaseRspPkg {
    public int start;
    public int end;
    public int payloadSize;
    public int uid;
    public int sendRatePps;
    public WifiOtaPackageInfoRsp(byte[] bytes) throws Exception {
        super(bytes);
        // getInt throws JSONException when a present value cannot be read as an int, and that
        // aborts construction.
        if (json != null) {
            if (json.has("start")) {
                start = json.getInt("start");
            }
            if (json.has("end")) {
                end = json.getInt("end");
            }
            if (json.has("payload_size")) {
                payloadSize = json.getInt("payload_size");
            }
            if (json.has("uid")) {
                uid = json.getInt("uid");
            }
            if (json.has("send_rate_pps")) {
                sendRatePps = json.getInt("send_rate_pps");
            }
        }
    }

    public int getEnd() {
        return end;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public int getSendRatePps() {
        return sendRatePps;
    }

    public int getStart() {
        return start;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public String toString() {
        // Appends the base class text after the fields.
        return "WifiOTAPackageRsp{" +
                "start=" + start +
                ", end=" + end +
                ", uid=" + uid +
                ", payloadSize=" + payloadSize +
                ", sendRatePps=" + sendRatePps +
                '}' + " " + super.toString();
    }

    @Override
    public int getPduType() {
        return 21;
    }
}
