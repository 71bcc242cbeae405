/*
 * Base for fixed-layout responses: the constructor rejects any frame whose 16-bit value read at
 * offset 1 by readInt16 differs from the subclass's getPduType.
 */
package com.albeto.sdk.proto;

import com.google.gson.annotations.SerializedName;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

//response base class
public abstract class BaseRsp {

    @SerializedName("tag")
    public String tag = getClass().getSimpleName();
    public abstract int getPduType();

    public BaseRsp(byte[] byteArray) throws Exception {
        if (TntBleCommUtils.getInstance().readInt16(byteArray, 1) != getPduType()) {
            throw new Exception(tag + " Mismatch");
        }
    }
}
