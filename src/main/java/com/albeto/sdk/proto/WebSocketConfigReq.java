/*
 * Encodes a WebSocket setting, a URL or one of two tokens, as request type 16 with sub-command 2,
 * followed by the type's ordinal and the value zero-padded to a fixed width.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Arrays;

public class WebSocketConfigReq extends BleCommand {

    public final WebSocketTypeReq.WebSocketType type;
    public final String value;

    public WebSocketConfigReq(WebSocketTypeReq.WebSocketType type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public byte[] enPkg(){
        byte[] head = packHead();
        if (head.length <= 0) return head;

        byte[] sub_cmd = TntBleCommUtils.getInstance().toBytes1(2);
        // The enum ordinal goes on the wire, so url is 1, serToken 2 and devToken 3; reordering
        // WebSocketType changes the bytes sent.
        byte[] websocket_type = TntBleCommUtils.getInstance().toBytes1(type.ordinal());
        byte[] websocket_str_value = value.getBytes();
        byte[] real_value;

        switch (type) {
            case url:
                if (websocket_str_value.length > 63) throw new IllegalArgumentException("url length must be < 64");
                real_value = new byte[64];
                break;
            case serToken:
            case devToken:
                if (websocket_str_value.length > 16) throw new IllegalArgumentException("token length must be <= 16");
                real_value = new byte[16];
                break;
            default:
                throw new IllegalArgumentException("websocket type must be url/serToken/devToken");
        }

        Arrays.fill(real_value,(byte)0);
        System.arraycopy(websocket_str_value,0,real_value,0,websocket_str_value.length);

        return byteMergeAll(head,sub_cmd,websocket_type,real_value);
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 16;
    }
}
