/*
 * Holds the constants shared across the device protocol: unsigned range limits, GATT UUIDs, the
 * type codes of device responses and of requests, and status codes. Command classes return these
 * numbers from getBleRequestType, and response classes return them from getPduType. A request and
 * its matching response usually share a number, such as 103 for PrivacySetReq and PrivacySetRsp.
 */
package com.albeto.sdk.proto;

import java.util.UUID;

public interface BleConstants {

  /**
   * Largest unsigned 32-bit value, 4294967295. It must be a long because an int stops at
   * 2147483647.
   */
  long UINT32_MAX = 0xFFFFFFFFL;

  /**
   * Largest unsigned 8-bit value, 255. Masking a byte read as -1 with it gives 255.
   */
  int UINT8_MAX = 0xFF;

  /**
   * All six use the Bluetooth base UUID and differ only in their 16-bit short value. 0x180F,
   * 0x2A19 and 0x2902 are the standard Battery Service, Battery Level characteristic and Client
   * Characteristic Configuration descriptor.
   */
  interface BleUuid {

    UUID PRIMARY_SERVER_UUID = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    UUID SPP_UUID = UUID.fromString("00002BB0-0000-1000-8000-00805f9b34fb");
    UUID SPP_WC_UUID = UUID.fromString("00002BB1-0000-1000-8000-00805f9b34fb");
    UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    UUID BATTERY_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  }

  /** Type codes of device responses */
  interface ResponseType {
    /**
     * Both sit far above the largest small code, 151, so they cannot clash with the command codes.
     * SESSION_KEY_CHUNK equals 65042, the type that ChunkReq sends.
     */
    int PRE_HANDSHAKE_ACK = 65041;
    int SESSION_KEY_CHUNK = 65042;
    int RSP_1 = 1;
    int RSP_2 = 2;
    int RSP_3 = 3;
    int RSP_4 = 4;
    int RSP_5 = 5;
    int RSP_6 = 6;
    int RSP_7 = 7;
    int RSP_8 = 8;
    int RSP_9 = 9;
    int RSP_10 = 10;
    int RSP_11 = 11;
    int RSP_12 = 12;
    /**
     * Each A/B pair holds one value, so matching a response by its number alone cannot tell the
     * pair apart. DataEntryRsp and SetRouterSsidRsp, for instance, both report 14.
     */
    int RSP_13_A = 13;
    int RSP_13_B = 13;
    int RSP_14_A = 14;
    int RSP_14_B = 14;
    int RSP_15_A = 15;
    int RSP_15_B = 15;
    int RSP_16_A = 16;
    int RSP_16_B = 16;
    int RSP_17 = 17;
    int RSP_18 = 18;
    int RSP_19 = 19;
    int RSP_20 = 20;
    int RSP_21 = 21;
    int RSP_22 = 22;
    int RSP_23 = 23;
    int RSP_26 = 26;
    int RSP_28 = 28;
    int RSP_29 = 29;
    int RSP_30 = 30;
    int RSP_31 = 31;
    int RSP_33 = 33;
    int RSP_34 = 34;
    int RSP_35 = 35;
    int RSP_36 = 36;
    int RSP_37 = 37;
    int RSP_38 = 38;
    int RSP_40 = 40;
    int RSP_50 = 50;
    int RSP_51 = 51;
    int APP_FOTA_PACK = 52;
    int RSP_54 = 54;
    int RSP_61 = 61;
    int RSP_103 = 103;
    int RSP_104 = 104;
    int RSP_106 = 106;
    int RSP_108 = 108;
    int RSP_109 = 109;
    int RSP_110 = 110;
    int RSP_113 = 113;
    int RSP_117 = 117;
    int RSP_120 = 120;
    int RSP_121 = 121;
    int RSP_122 = 122;
    int RSP_123 = 123;
    int RSP_124 = 124;
    int RSP_125 = 125;
    int RSP_126 = 126;
    int RSP_128 = 128;
    int RSP_130 = 130;
    int RSP_131 = 131;
    int RSP_138 = 138;
    int RSP_139 = 139;
    int RSP_140 = 140;
    int RSP_141 = 141;
    int RSP_142 = 142;
    int RSP_143 = 143;
    int RSP_144 = 144;
    int RSP_145 = 145;
    int RSP_146 = 146;
    int RSP_151 = 151;
  }

  /** Type codes of requests sent to the device */
  interface RequestType {
    /**
     * The pre-handshake chunk types sent by ChunkPkg, the second also clearing the device's earlier
     * binding. 65042 is the type sent by ChunkReq.
     */
    int PRE_HANDSHAKE = 65040;
    /**
     * Differs from PRE_HANDSHAKE by 16. ChunkPkg picks between the two from its clear flag.
     */
    int PRE_HANDSHAKE_AND_CLEAR = 65056;
    /**
     * ChunkReq writes 65042 as a literal rather than reading this constant, so the two must change
     * together.
     */
    int REQ_65042 = 65042;
    /**
     * REQ_2_A and REQ_2_B share the value 2, which GetSsnReq sends. Each later A/B pair likewise
     * shares one number.
     */
    int REQ_2_A = 2;
    int REQ_1 = 1;
    int REQ_2_B = 2;
    int REQ_3 = 3;
    int REQ_4 = 4;
    int REQ_5 = 5;
    int REQ_6 = 6;
    int REQ_7 = 7;
    int REQ_8 = 8;
    int REQ_9 = 9;
    int REQ_10 = 10;
    int REQ_11 = 11;
    int REQ_12 = 12;
    int REQ_13_A = 13;
    int REQ_13_B = 13;
    int REQ_14_A = 14;
    int REQ_14_B = 14;
    int REQ_15_A = 15;
    int REQ_15_B = 15;
    int REQ_16_A = 16;
    int REQ_16_B = 16;
    int REQ_17 = 17;
    int REQ_19 = 19;
    int REQ_20 = 20;
    int REQ_21 = 21;
    int REQ_22 = 22;
    int REQ_23 = 23;
    int REQ_24 = 24;
    int REQ_25 = 25;
    int REQ_26 = 26;
    int REQ_28 = 28;
    int REQ_29 = 29;
    int REQ_30 = 30;
    int REQ_35 = 35;
    int REQ_37 = 37;
    int REQ_38 = 38;
    int REQ_50 = 50;
    int REQ_51 = 51;
    int REQ_54 = 54;
    /**
     * Sent by SetPacketSizeReq. No response code 101 is listed above.
     */
    int REQ_101 = 101;
    int REQ_61 = 61;
    int REQ_102 = 102;
    int REQ_103 = 103;
    int REQ_104 = 104;
    int REQ_105_A = 105;
    int REQ_105_B = 105;
    int REQ_106 = 106;
    int REQ_107 = 107;
    int REQ_108 = 108;
    int REQ_109 = 109;
    int REQ_112 = 112;
    int REQ_114 = 114;
    int REQ_116 = 116;
    int REQ_120 = 120;
    int REQ_121 = 121;
    int REQ_122 = 122;
    int REQ_123 = 123;
    int REQ_124 = 124;
    int REQ_125 = 125;
    int REQ_128 = 128;
    int REQ_130 = 130;
    int REQ_131 = 131;
    int REQ_138 = 138;
    int REQ_139 = 139;
    int REQ_140 = 140;
    int REQ_141 = 141;
    int REQ_142 = 142;
    int REQ_143 = 143;
    int REQ_145 = 145;
    int REQ_146 = 146;
    int REQ_151 = 151;
  }

  /**
   * Codes start at 1, so an int field left at 0 matches none of them.
   */
  interface StatusCode {
    int SUCCESS = 0x0001;
    int ERROR = 0X0002;
    int ERROR_DISCONNECTED = 0X0003;
    int ERROR_TIMEOUT = 4;
    int ERROR_FORMAT = 5;
  }

}
