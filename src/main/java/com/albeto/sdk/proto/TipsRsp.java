/*
 * Reads the tips value from the JSON of a type-5 frame; it stays 0 when json is null or has no
 * "tips" key.
 */
package com.albeto.sdk.proto;

public class TipsRsp extends BaseRspPkg {

    public int tips;

    //pkgBean
    public TipsRsp(byte[] byteArray) throws Exception {
        super(byteArray);

        if (json != null) {
            if (json.has("tips")) {
                tips = json.getInt("tips");
            }
        }
    }

    public int getTips() {
        return tips;
    }

    @Override
    public int getPduType() {
        return 5;
    }

    @Override
    public String toString() {
        return "TipsRsp{" +
                "tips=" + tips +
                "} " + super.toString();
    }
}
