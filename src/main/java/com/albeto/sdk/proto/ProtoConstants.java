/*
 * Groups the protocol's numeric constants: a port, the command codes (including the two json
 * packet types for speed test and device log), and the result codes.
 */
package com.albeto.sdk.proto;

/**
 * BLE协议常量定义
 */
public interface ProtoConstants {
    int PORT = 8081;

    /**
     * SPEED_TEST and DEVICE_LOG are the types of the speed-test and device-log packets.
     */
    interface CommandCodes {
        int CMD_0 = 0x00;
        int CMD_1 = 0x01;
        int CMD_2 = 0x02;
        int CMD_3 = 0x03;
        int CMD_5 = 0x05;
        int CMD_11 = 0x0B;
        int CMD_12 = 0x0C;
        int CMD_13 = 0x0D;
        int CMD_15 = 0x0F;
        int CMD_14 = 0x0E;
        int CMD_16 = 0x10;
        int CMD_21 = 0x15;
        int CMD_22 = 0x16;
        int CMD_4  = 0x04;
        /**
         * Used as the type by SpeedTestReq and as the pdu type by SpeedTestRsp.
         */
        int SPEED_TEST = 100;
        /**
         * Returned as the pdu type of GetDeviceLogRsp.
         */
        int DEVICE_LOG = 101;
    }

    interface ResultCodes {
        int RESULT_1 = 1;
        int RESULT_3 = 3;
        int RESULT_11 = 11;
        int RESULT_12 = 12;
        int RESULT_15 = 15;
        int RESULT_14 = 14;
        int RESULT_16 = 16;

        int RESULT_20 = 20;
        int RESULT_21 = 21;

        int RESULT_100 = 100;
        int RESULT_101 = 101;
    }
}
