/*
 * Parses a type-17 response. Byte 3 selects the kind of entry, and the text starts at offset 4,
 * cut at its first zero. Kind 1, a URL, may span up to 64 bytes. Kinds 2 and 3 and any unknown
 * kind use 16 bytes, and an unknown kind leaves tokenType null.
 */
package com.albeto.sdk.proto;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.util.Locale;

public class WebsocketInfoRsp extends BaseRsp {
  public final String content;
  public WebSocketTypeReq.WebSocketType tokenType;

  public WebsocketInfoRsp(byte[] data) throws Exception {
    super(data);

    int dataOffset = 4;
    int type = TntBleCommUtils.getInstance().readInt8(data, 3);

    int length = 16;
    switch (type) {
      case 2:
        tokenType = WebSocketTypeReq.WebSocketType.serToken;
        break;
      case 3:
        tokenType = WebSocketTypeReq.WebSocketType.devToken;
        break;
      case 1:
        tokenType = WebSocketTypeReq.WebSocketType.url;
        length = 64;
        break;
      default:
        break;
    }

    int end = length + dataOffset;
    int idx = -1;

    // The scan stops at the end of the field, so data needs at least 20 bytes, or 68 for a URL,
    // unless a zero comes earlier.
    for (int i = dataOffset; i < end; i++) {
      if (data[i] == 0) {
        idx = i;
        break;
      }
    }

    // A zero in the first byte gives an empty string; no zero at all keeps the full field length
    if (idx == dataOffset) {
      end = dataOffset;
    } else if (idx != -1) {
      end = idx;
    }

    content = new String(data, dataOffset, end - dataOffset);
  }

  public String getContent() {
    return content;
  }

  public WebSocketTypeReq.WebSocketType getTokenType() {
    return tokenType;
  }

  @Override
  public String toString() {
    // An unknown kind leaves tokenType null, so toString prints -1 for it.
    return String.format(Locale.getDefault(), "GetSetWebsocketRsp{type=%d, content=%s}",
        tokenType == null ? -1 : tokenType.ordinal(), content);
  }

  @Override
  public int getPduType() {
    return 17;
  }
}
