/*
 * Encodes a one-byte WebSocket type selection as request type 16 with sub-command 1; the nested
 * enum supplies the ordinals both WebSocket requests put on the wire.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class WebSocketTypeReq extends BleCommand {
    public final WebSocketType type;

    public WebSocketTypeReq(WebSocketType type) {
        this.type = type;
    }


    @Override
    public byte[] enPkg() {
        byte[] head = packHead();
        if (head.length <= 0) return head;


        byte[] sub_cmd = TntBleCommUtils.getInstance().toBytes1(1);
        byte[] websocket_type = TntBleCommUtils.getInstance().toBytes1(type.ordinal());

        // unknown, ordinal 0, is refused; with an empty header the method returns earlier and this
        // check is not reached.
        if (type == WebSocketType.unknown) throw new IllegalArgumentException("websocket type must be url/serToken/devToken");

        return byteMergeAll(head,sub_cmd,websocket_type);
    }

    @Override
    public int getBleProtocolType() {
        return 1;
    }

    @Override
    public int getBleRequestType() {
        return 16;
    }

    public enum WebSocketType {
        unknown,url,serToken,devToken;
        public static WebSocketType[] allTypes() {
            return new WebSocketType[]{unknown,url,serToken,devToken};
        }
    }
}
