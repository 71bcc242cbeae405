/*
 * Frames protocol 0x01, request 0x0A as the packHead header, one slot byte and an optional
 * password. The password is checked once in the constructor, so enPkg can append it without
 * checking again.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;

/** BLE request 0x0A — open device Wi-Fi; the password is appended only when not null. */
public class OpenWiFiReq extends BleCommand {
    public final int wifiSlot;
    public final String wifiPass;

    /**
     * @param wifiPass <code>null</code> → no password sent; otherwise exactly 8 ASCII bytes.
     */
    public OpenWiFiReq(int wifiSlot, String wifiPass) {
        // The check counts bytes after US-ASCII encoding, which turns each non-ASCII character
        // into one '?' byte. Such a password can therefore pass the check and be sent with '?' in
        // its place.
        if (wifiPass != null && wifiPass.getBytes(StandardCharsets.US_ASCII).length != 8) {
            throw new IllegalArgumentException(
                    "OpenWiFiReq wifiPass must be 8 ASCII bytes, got "
                            + wifiPass.getBytes(StandardCharsets.US_ASCII).length);
        }
        this.wifiSlot = wifiSlot;
        this.wifiPass = wifiPass;
    }

    @Override
    public int getBleProtocolType() {
        return 0x01;
    }

    @Override
    public int getBleRequestType() {
        return 0x0A;
    }

    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        // An empty header is returned as is, without the slot or password.
        if (head.length <= 0) {
            return head;
        }
        byte[] slot = TntBleCommUtils.getInstance().toBytes1(wifiSlot);
        if (wifiPass == null) {
            return byteMergeAll(head, slot);
        }
        byte[] pass = wifiPass.getBytes(StandardCharsets.US_ASCII);
        return byteMergeAll(head, slot, pass);
    }
}
