/*
 * Deprecated wrapper returning a file's CRC from TntBleCommUtils, passing 0xFFFF as the second
 * argument.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

@Deprecated
public class FileCrcUtil {

    public static int getFileCrc(String fileName) {
        return TntBleCommUtils.getInstance().tntGetFileCrc(fileName,0XFFFF);
    }

}
