/*
 * Formats bytes 3, 4 and 5 of a type-7 frame as a string of decimal numbers separated by spaces.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class ResetPasswordRsp extends BaseRsp {

    public String defaultPassword = "";

    public ResetPasswordRsp(byte[] byteArray) throws Exception {
        super(byteArray);

        // Each value is padded to at least two digits; e.g. bytes 1, 23 and 150 give "01 23 150",
        // with no trailing space.
        defaultPassword += String.format(Locale.getDefault(), "%02d ", TntBleCommUtils.getInstance().readInt8(byteArray, 3));
        defaultPassword += String.format(Locale.getDefault(), "%02d ", TntBleCommUtils.getInstance().readInt8(byteArray, 4));
        defaultPassword += String.format(Locale.getDefault(), "%02d", TntBleCommUtils.getInstance().readInt8(byteArray, 5));

    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    @Override
    public int getPduType() {
        return 7;
    }

    @Override
    public String toString() {
        return "ResetPasswordRsp{" +
                "defaultPassword=" + defaultPassword +
                "}";
    }
}
