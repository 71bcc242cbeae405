/*
 * Holds the integer and long codes the SDK uses for errors, device states, chip vendors and device
 * settings, and pairs each code with a typed enum. Most enums store a code and, for error and
 * status types, a readable message, and offer allValues, getCode and often a fromCode lookup that
 * maps a raw number back to a constant. Those lookups switch on the same interface-level constants
 * that the enum constants are built from, so both directions stay in step when a value changes.
 * Nothing here is mutable, and every field is a compile-time constant. Each enum has its own code
 * space, so the same number means different things in different enums (1 is a buffer error, a
 * restart error, a token mismatch or a scan failure), and a raw code must always be decoded with
 * the enum it came from.
 */
package com.albeto.sdk.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * 协议常数定义类
 */
public interface ProtocolConstants {

    /**
     * These feed DataErrorCode and its fromCode switch. Values 1 to 3 are reused by the OTA,
     * handshake and scan code spaces, so they are only meaningful with their enum.
     */
    int DATA_ERROR_BUFFER_CODE = 1;
    int DATA_ERROR_ENCODE_CODE = 2;
    int DATA_ERROR_DECODE_CODE = 3;
    /**
     * Together with codes 1 to 3 declared further down, these give OtaPushError the full run from
     * 1 to 20. Its fromCode switch has a case for each of them.
     */
    int OTA_PUSH_ERROR_FILE_ERROR_CODE = 4;
    int OTA_PUSH_ERROR_USER_INTERRUPT_CODE = 5;
    int OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL_CODE = 6;
    int OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH_CODE = 7;
    int OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL_CODE = 8;
    int OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT_CODE = 9;
    int OTA_PUSH_ERROR_DEVICE_U_DISK_MODE_CODE = 10;
    int OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE_CODE = 11;
    int OTA_PUSH_ERROR_BT_DISCONNECT_CODE = 12;
    int PROTO_CONST_THIRTEEN = 13;
    int OTA_PUSH_ERROR_DEVICE_RECORDING_CODE = 13;
    int OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL_CODE = 14;
    int OTA_PUSH_ERROR_DEVICE_SPACE_LOW_CODE = 15;
    int OTA_PUSH_ERROR_DEVICE_MODE_NOT_MATCH_CODE = 16;
    int OTA_PUSH_ERROR_WORKING_NOW_CODE = 17;
    int OTA_PUSH_ERROR_G101_NO_CHARGING_CODE = 18;
    int OTA_PUSH_ERROR_G101_POWER_LOW_CODE = 19;
    int OTA_PUSH_ERROR_G101_MODE_TRANS_CODE = 20;
    /**
     * -1 is also BLE_CONNECT_FAILED_CODE and the literal used by ConnectError.CONNECT_FAIL, so it
     * does not identify a single error on its own.
     */
    int DATA_ERROR_OTHER_CODE = -1;

    /**
     * Connection failures reuse handshake codes: TIME_OUT is -2, APP_KEY_NOT_MATCH is -6 and
     * HANDSHAKE_FAIL is -5, plus 10 and the literal -1. There is no fromCode, so passing a raw -2
     * through HandshakeError.fromCode yields HandshakeError.TIME_OUT, not this constant.
     */
    enum ConnectError {
        /**
         * TIME_OUT_CODE and the other codes are declared later in the interface. This is legal
         * because the enum is a nested type that reads constant fields of its enclosing interface,
         * and those fields are inlined at compile time.
         */
        TIME_OUT(TIME_OUT_CODE, "Wifi连接超时"),
        CONNECT_FAIL(-1, "Wifi连接失败"),
        APP_KEY_NOT_MATCH(APP_KEY_NOT_MATCH_CODE, "APPKey校验失败"),
        HANDSHAKE_FAIL(HANDSHAKE_FAIL_CODE, "配对失败"),
        SERVER_PORT_USED(SERVER_PORT_USED_CODE, "服务端口被占用");

        public final int errCode;
        public final String errMsg;

        ConnectError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        /** 获取所有枚举值 */
        public static ConnectError[] allValues() {
            // A new array is built on every call, in declaration order, so a caller may reorder or
            // overwrite it without affecting any other caller. The same holds for every allValues
            // in this file.
            return new ConnectError[] {TIME_OUT, CONNECT_FAIL, APP_KEY_NOT_MATCH, HANDSHAKE_FAIL, SERVER_PORT_USED};
        }

        public int getCode() {
            return errCode;
        }

        public String getMessage() {
            return errMsg;
        }

        @Override
        public String toString() {
            // Formatting uses the default locale, so the rendering of the number can vary between
            // devices. For example, SERVER_PORT_USED prints as SERVER_PORT_USED{errCode=10,
            // errMsg='...'}. Use getCode when the raw value is needed.
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }
    }
    /**
     * The code of HandshakeError.MODE_NOT_MATCH. The enums take their codes from these int codes.
     */
    int MODE_NOT_MATCH_CODE = 255;
    /**
     * Only ConnectError uses this. The value 10 also equals OTA_PUSH_ERROR_DEVICE_U_DISK_MODE_CODE
     * in the OTA space.
     */
    int SERVER_PORT_USED_CODE = 10;

    int PROTO_CONST_TWO = 2;

    /**
     * The handshake space is -8 to -1 here, plus 1 to 4 and 255 declared elsewhere. All of them
     * are case labels in HandshakeError.fromCode, so giving two of them the same value stops that
     * switch from compiling.
     */
    int SYNC_TIME_FAIL_CODE = -8;
    int SN_NOT_MATCH_CODE = -7;
    int APP_KEY_NOT_MATCH_CODE = -6;
    int HANDSHAKE_FAIL_CODE = -5;
    int HANDSHAKE_CMD_SEND_FAIL_CODE = -4;
    int UUID_IS_EMPTY_CODE = -3;
    int TIME_OUT_CODE = -2;
    int BLE_CONNECT_FAILED_CODE = -1;

    /**
     * The first eight constants carry negative codes and the last five carry positive ones.
     * Several take their codes from constants declared after this enum, which the compile-time
     * inlining allows.
     */
    enum HandshakeError {

        SYNC_TIME_FAIL(SYNC_TIME_FAIL_CODE, "同步时间失败"),
        SN_NOT_MATCH(SN_NOT_MATCH_CODE, "设备SN校验失败"),
        APP_KEY_NOT_MATCH(APP_KEY_NOT_MATCH_CODE, "APPKey校验失败"),
        HANDSHAKE_FAIL(HANDSHAKE_FAIL_CODE, "配对失败"),
        HANDSHAKE_CMD_SEND_FAIL(HANDSHAKE_CMD_SEND_FAIL_CODE, "配对相关指令发送失败"),
        UUID_IS_EMPTY(UUID_IS_EMPTY_CODE, "UUID为空"),
        TIME_OUT(TIME_OUT_CODE, "蓝牙连接超时"),
        BLE_CONNECT_FAILED(BLE_CONNECT_FAILED_CODE, "蓝牙连接失败"),

        /**
         * The constant is named TOKEN_NOT_MARCH while its code constant is TOKEN_NOT_MATCH_CODE.
         * fromCode pairs the two explicitly.
         */
        TOKEN_NOT_MARCH(TOKEN_NOT_MATCH_CODE, "TOKEN不匹配"),
        RECORDING_NOW(RECORDING_NOW_CODE, "正在录音，Device无法确认"),
        USER_REFUSE(USER_REFUSE_CODE, "用户手动拒绝"),

        SSN_FAILED(SSN_FAILED_CODE, "SSN校验不通过"),
        /**
         * Code 255 sits far outside the other handshake values and is reached only through its own
         * case in fromCode.
         */
        MODE_NOT_MATCH(MODE_NOT_MATCH_CODE, "录音笔不在连接模式，非连接模式下拒绝握手请");

        public final int errCode;
        public final String errMsg;

        HandshakeError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        /** 获取所有枚举值 */
        public static HandshakeError[] allValues() {
            return new HandshakeError[] {SYNC_TIME_FAIL, SN_NOT_MATCH, APP_KEY_NOT_MATCH, HANDSHAKE_FAIL,
                    HANDSHAKE_CMD_SEND_FAIL, UUID_IS_EMPTY, TIME_OUT, BLE_CONNECT_FAILED, TOKEN_NOT_MARCH,
                    RECORDING_NOW, USER_REFUSE, SSN_FAILED, MODE_NOT_MATCH};
        }

        public int getCode() {
            return errCode;
        }

        public String getMessage() {
            return errMsg;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }

        /**
         * Each of the thirteen codes maps to its constant. For example, fromCode(-6) returns
         * APP_KEY_NOT_MATCH. Any other value, such as 0 or 5, falls to the default and returns
         * BLE_CONNECT_FAILED (-1), so getCode on the result can differ from the input.
         */
        public static HandshakeError fromCode(int code) {
            switch (code) {
            case SYNC_TIME_FAIL_CODE:
                return SYNC_TIME_FAIL;
            case SN_NOT_MATCH_CODE:
                return SN_NOT_MATCH;
            case APP_KEY_NOT_MATCH_CODE:
                return APP_KEY_NOT_MATCH;
            case HANDSHAKE_FAIL_CODE:
                return HANDSHAKE_FAIL;
            case HANDSHAKE_CMD_SEND_FAIL_CODE:
                return HANDSHAKE_CMD_SEND_FAIL;
            case UUID_IS_EMPTY_CODE:
                return UUID_IS_EMPTY;
            case TIME_OUT_CODE:
                return TIME_OUT;
            case BLE_CONNECT_FAILED_CODE:
                return BLE_CONNECT_FAILED;
            case TOKEN_NOT_MATCH_CODE:
                return TOKEN_NOT_MARCH;
            case RECORDING_NOW_CODE:
                return RECORDING_NOW;
            case USER_REFUSE_CODE:
                return USER_REFUSE;
            case SSN_FAILED_CODE:
                return SSN_FAILED;
            case MODE_NOT_MATCH_CODE:
                return MODE_NOT_MATCH;
            default:
                return BLE_CONNECT_FAILED;
            }
        }

    }

    /**
     * These are declared after HandshakeError uses them. They share values 1 and 2 with
     * DATA_ERROR_BUFFER_CODE and DATA_ERROR_ENCODE_CODE but belong only to the handshake space.
     */
    int TOKEN_NOT_MATCH_CODE = 1;
    int RECORDING_NOW_CODE = 2;

    /**
     * Scan codes are the literals 1 to 4, written directly rather than through named constants.
     * The constructor list and the fromCode cases must therefore be edited together.
     */
    enum BleScanError {

        SCAN_FAILED_ALREADY_STARTED(1, "未能启动扫描作为BLE扫描与相同的设置已经开始了应用程序"),
        SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(2, "未能启动扫描，因为无法注册应用程序"),
        SCAN_FAILED_INTERNAL_ERROR(3, "由于内部错误而无法开始扫描"),
        SCAN_FAILED_FEATURE_UNSUPPORTED(4, "由于不支持此功能，未能启动电源优化扫描");

        public final int errCode;
        public final String errMsg;

        BleScanError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        public static BleScanError[] allValues() {
            return new BleScanError[] {SCAN_FAILED_ALREADY_STARTED, SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
                    SCAN_FAILED_INTERNAL_ERROR, SCAN_FAILED_FEATURE_UNSUPPORTED};
        }

        public int getCode() {
            return errCode;
        }

        public String getMessage() {
            return errMsg;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }

        /**
         * An unknown code returns SCAN_FAILED_INTERNAL_ERROR, so fromCode(0) or fromCode(9) yields
         * a constant whose getCode is 3.
         */
        public static BleScanError fromCode(int code) {
            switch (code) {
            case 1:
                return SCAN_FAILED_ALREADY_STARTED;
            case 2:
                return SCAN_FAILED_APPLICATION_REGISTRATION_FAILED;
            case 3:
                return SCAN_FAILED_INTERNAL_ERROR;
            case 4:
                return SCAN_FAILED_FEATURE_UNSUPPORTED;
            default:
                return SCAN_FAILED_INTERNAL_ERROR;
            }
        }

    }

    /**
     * These complete the positive handshake codes 1 to 4 used by USER_REFUSE and SSN_FAILED.
     */
    int USER_REFUSE_CODE = 3;
    int SSN_FAILED_CODE = 4;

    // -------------------------------错误码定义-------------------------------//

    int OTA_PUSH_ERROR_RESTART_CODE = 1;
    /**
     * Codes 1 to 3 here fill the bottom of the OTA range whose codes 4 to 20 are declared at the
     * top. Code 2 doubles as the fallback result of OtaPushError.fromCode.
     */
    int OTA_PUSH_ERROR_SEND_BLE_FAIL_CODE = 2;
    int OTA_PUSH_ERROR_FILE_NOT_EXISTS_CODE = 3;

    /**
     * There are four constants. The three positive codes each have a case, and -1 is reached only
     * through the default branch.
     */
    enum DataErrorCode {

        DATA_ERROR_BUFFER(DATA_ERROR_BUFFER_CODE, "缓冲数据异常"),
        DATA_ERROR_ENCODE(DATA_ERROR_ENCODE_CODE, "编码失败"),
        DATA_ERROR_DECODE(DATA_ERROR_DECODE_CODE, "解码失败"),
        DATA_ERROR_OTHER(DATA_ERROR_OTHER_CODE, "其它错误");

        public final int errCode;
        public final String errMsg;

        DataErrorCode(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        public static DataErrorCode[] allValues() {
            return new DataErrorCode[] {DATA_ERROR_BUFFER, DATA_ERROR_ENCODE, DATA_ERROR_DECODE, DATA_ERROR_OTHER};
        }

        public int getCode() {
            return errCode;
        }

        public String getMessage() {
            return errMsg;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }

        /**
         * DATA_ERROR_OTHER_CODE has no case of its own. Inputs of -1, 0 or 99 all fall to the
         * default and return DATA_ERROR_OTHER.
         */
        public static DataErrorCode fromCode(int code) {
            switch (code) {
            case DATA_ERROR_BUFFER_CODE:
                return DATA_ERROR_BUFFER;
            case DATA_ERROR_ENCODE_CODE:
                return DATA_ERROR_ENCODE;
            case DATA_ERROR_DECODE_CODE:
                return DATA_ERROR_DECODE;
            default:
                return DATA_ERROR_OTHER;
            }
        }

    }

    /**
     * OTA推送错误码
     */
    enum OtaPushError {

        /**
         * Declaration order does not follow code order. For example, SEND_BLE_COMMAND_FAIL (14) is
         * third, so ordinal() differs from getCode, and only the code is the wire value.
         */
        OTA_PUSH_ERROR_RESTART(OTA_PUSH_ERROR_RESTART_CODE, "重复提交"),
        OTA_PUSH_ERROR_SEND_BLE_FAIL(OTA_PUSH_ERROR_SEND_BLE_FAIL_CODE, "蓝牙发送失败"),
        OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL(OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL_CODE, "蓝牙指令发送失败"),
        OTA_PUSH_ERROR_FILE_NOT_EXISTS(OTA_PUSH_ERROR_FILE_NOT_EXISTS_CODE, "文件不存在"),
        OTA_PUSH_ERROR_FILE_ERROR(OTA_PUSH_ERROR_FILE_ERROR_CODE, "文件错误"),
        OTA_PUSH_ERROR_USER_INTERRUPT(OTA_PUSH_ERROR_USER_INTERRUPT_CODE, "手动中断"),
        OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL(OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL_CODE, "Upgrade Failed"),
        OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH(OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH_CODE, "Version Info Unmatch"),
        OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL(OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL_CODE, "Flash Write Fail"),
        OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE(OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE_CODE, "File Too Big"),
        OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT(OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT_CODE, "Retry Too Much"),
        OTA_PUSH_ERROR_DEVICE_U_DISK_MODE(OTA_PUSH_ERROR_DEVICE_U_DISK_MODE_CODE, "Fail UDisk"),

        OTA_PUSH_ERROR_BT_DISCONNECT(OTA_PUSH_ERROR_BT_DISCONNECT_CODE, "蓝牙断开"),

        OTA_PUSH_ERROR_DEVICE_RECORDING(OTA_PUSH_ERROR_DEVICE_RECORDING_CODE, "Fail Recording"),

        OTA_PUSH_ERROR_DEVICE_SPACE_LOW(OTA_PUSH_ERROR_DEVICE_SPACE_LOW_CODE, "Insufficient Storage Space"),

        OTA_PUSH_ERROR_WORKING_NOW(OTA_PUSH_ERROR_WORKING_NOW_CODE, "Fail Is Work"),
        OTA_PUSH_ERROR_G101_NO_CHARGING(OTA_PUSH_ERROR_G101_NO_CHARGING_CODE, "G101眼镜 仅在充电模式允许升级"),
        OTA_PUSH_ERROR_G101_POWER_LOW(OTA_PUSH_ERROR_G101_POWER_LOW_CODE, "G101眼镜 电量不足"),
        OTA_PUSH_ERROR_G101_MODE_TRANS(OTA_PUSH_ERROR_G101_MODE_TRANS_CODE, "G101眼镜 收到升级协议并准备调整到OTA_MODE"),
        OTA_PUSH_ERROR_DEVICE_MODE_NOT_MATCH(OTA_PUSH_ERROR_DEVICE_MODE_NOT_MATCH_CODE, "模式错误");

        public final int errCode;
        public final String errMsg;

        OtaPushError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        public static OtaPushError[] allValues() {
            return new OtaPushError[] {OTA_PUSH_ERROR_RESTART, OTA_PUSH_ERROR_SEND_BLE_FAIL,
                    OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL, OTA_PUSH_ERROR_FILE_NOT_EXISTS, OTA_PUSH_ERROR_FILE_ERROR,
                    OTA_PUSH_ERROR_USER_INTERRUPT, OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL,
                    OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH, OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL,
                    OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE, OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT,
                    OTA_PUSH_ERROR_DEVICE_U_DISK_MODE, OTA_PUSH_ERROR_BT_DISCONNECT, OTA_PUSH_ERROR_DEVICE_RECORDING,
                    OTA_PUSH_ERROR_DEVICE_SPACE_LOW, OTA_PUSH_ERROR_WORKING_NOW, OTA_PUSH_ERROR_G101_NO_CHARGING,
                    OTA_PUSH_ERROR_G101_POWER_LOW, OTA_PUSH_ERROR_G101_MODE_TRANS, OTA_PUSH_ERROR_DEVICE_MODE_NOT_MATCH};
        }

        public int getCode() {
            return errCode;
        }

        public String getMessage() {
            return errMsg;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }

        /**
         * Every code from 1 to 20 has a matching case. The case for code 2 shares the default
         * branch, so fromCode(2), fromCode(0) and fromCode(21) all return
         * OTA_PUSH_ERROR_SEND_BLE_FAIL.
         */
        public static OtaPushError fromCode(int code) {
            switch (code) {
            case OTA_PUSH_ERROR_RESTART_CODE:
                return OTA_PUSH_ERROR_RESTART;
            case OTA_PUSH_ERROR_FILE_NOT_EXISTS_CODE:
                return OTA_PUSH_ERROR_FILE_NOT_EXISTS;
            case OTA_PUSH_ERROR_FILE_ERROR_CODE:
                return OTA_PUSH_ERROR_FILE_ERROR;
            case OTA_PUSH_ERROR_USER_INTERRUPT_CODE:
                return OTA_PUSH_ERROR_USER_INTERRUPT;
            case OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL_CODE:
                return OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL;
            case OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH_CODE:
                return OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH;
            case OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL_CODE:
                return OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL;
            case OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT_CODE:
                return OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT;
            case OTA_PUSH_ERROR_DEVICE_U_DISK_MODE_CODE:
                return OTA_PUSH_ERROR_DEVICE_U_DISK_MODE;
            case OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE_CODE:
                return OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE;
            case OTA_PUSH_ERROR_BT_DISCONNECT_CODE:
                return OTA_PUSH_ERROR_BT_DISCONNECT;
            case OTA_PUSH_ERROR_DEVICE_RECORDING_CODE:
                return OTA_PUSH_ERROR_DEVICE_RECORDING;
            case OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL_CODE:
                return OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL;
            case OTA_PUSH_ERROR_DEVICE_SPACE_LOW_CODE:
                return OTA_PUSH_ERROR_DEVICE_SPACE_LOW;
            case OTA_PUSH_ERROR_DEVICE_MODE_NOT_MATCH_CODE:
                return OTA_PUSH_ERROR_DEVICE_MODE_NOT_MATCH;
            case OTA_PUSH_ERROR_WORKING_NOW_CODE:
                return OTA_PUSH_ERROR_WORKING_NOW;
            case OTA_PUSH_ERROR_G101_NO_CHARGING_CODE:
                return OTA_PUSH_ERROR_G101_NO_CHARGING;
            case OTA_PUSH_ERROR_G101_POWER_LOW_CODE:
                return OTA_PUSH_ERROR_G101_POWER_LOW;
            case OTA_PUSH_ERROR_G101_MODE_TRANS_CODE:
                return OTA_PUSH_ERROR_G101_MODE_TRANS;
            case OTA_PUSH_ERROR_SEND_BLE_FAIL_CODE:
            default:
                return OTA_PUSH_ERROR_SEND_BLE_FAIL;
            }
        }

    }

    /**
     * OTA传输状态
     */
    enum OtaTransferStatus {
        /**
         * Status codes are the literals 0 to 6. The fields are named statusCode and statusMsg
         * rather than errCode and errMsg, but getCode and getMessage expose them the same way.
         */
        SUCCESS(0, "成功"),
        REPLACED_BY_NEW_OTA(1, "旧OTA被新OTA替换"),
        TRANSFER_TIMEOUT(2, "传输时间超时（1分钟）"),
        FILE_SIZE_MISMATCH(3, "文件大小不匹配"),
        CRC_CHECK_FAILED(4, "CRC校验失败"),
        MAX_RETRY_REACHED(5, "达到最大重试次数"),
        FLUSH_CACHE_FAILED(6, "Flush缓存失败");

        public final int statusCode;
        public final String statusMsg;

        OtaTransferStatus(int statusCode, String statusMsg) {
            this.statusCode = statusCode;
            this.statusMsg = statusMsg;
        }

        public static OtaTransferStatus[] allValues() {
            return new OtaTransferStatus[] {SUCCESS, REPLACED_BY_NEW_OTA, TRANSFER_TIMEOUT, FILE_SIZE_MISMATCH,
                    CRC_CHECK_FAILED, MAX_RETRY_REACHED, FLUSH_CACHE_FAILED};
        }

        public int getCode() {
            return statusCode;
        }

        public String getMessage() {
            return statusMsg;
        }

        @Override
        public String toString() {
            // The label reads statusCode, so a log line looks like CRC_CHECK_FAILED{statusCode=4,
            // statusMsg='...'}.
            return String.format(Locale.getDefault(), "%s{statusCode=%d, statusMsg='%s'}", name(), statusCode,
                    statusMsg);
        }

        /**
         * Any code outside 0 to 6, such as 7 or -1, returns SUCCESS. After mapping, such a code
         * cannot be told apart from a real 0, so callers that care must check the raw value first.
         */
        public static OtaTransferStatus fromCode(int code) {
            switch (code) {
            case 0:
                return SUCCESS;
            case 1:
                return REPLACED_BY_NEW_OTA;
            case 2:
                return TRANSFER_TIMEOUT;
            case 3:
                return FILE_SIZE_MISMATCH;
            case 4:
                return CRC_CHECK_FAILED;
            case 5:
                return MAX_RETRY_REACHED;
            case 6:
                return FLUSH_CACHE_FAILED;
            default:
                return SUCCESS;
            }
        }
    }

    /**
     * The codes of ChipVendor.MTK and ChipVendor.Nordic.
     */
    long MTK_CODE = 0x46;

    /**
     * This is a long, not an int. 0x59 is 89 in decimal, which is how ChipVendor.toString prints
     * it: Nordic{manufacturerCode=89}.
     */
    long NORDIC_CODE = 0x59;

    //-------------------------------设备状态定义-------------------------------//

    long IDLE_CODE = 0x00;

    long RECORD_CODE = 0x01;

    long TRANSFER_CODE = 0x02;

    long SWITCH_ON_CODE = 0x03;

    long SWITCH_OFF_CODE = 0x04;

    /**
     * 0x1003 is 4099 in decimal and lies outside the 0 to 4 run above. DeviceState.fromCodes
     * compares it only against its second argument, never against the first.
     */
    long RECORDING_CODE = 0x1003;

    /**
     * Only three levels exist, codes 0 to 2, and there is no message field or toString override,
     * so the default enum name is printed.
     */
    enum GradeLevel {
        LOW(0x00),
        MEDIUM(0x01),
        HIGH(0x02);

        public final int code;

        GradeLevel(int code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static GradeLevel[] allValues() {
            return new GradeLevel[] {LOW, MEDIUM, HIGH};
        }

        public int getCode() {
            return code;
        }

        /**
         * Code 0 maps to LOW and 1 to MEDIUM. Every other value, including 2 but also 7 or -1,
         * returns HIGH.
         */
        public static GradeLevel fromCode(int code) {
            switch (code) {
            case 0:
                return LOW;
            case 1:
                return MEDIUM;
            default:
                return HIGH;
            }
        }
    }

    /**
     * Codes are 0, 2 and 3, with no constant for 1. Declaration order matches ascending code
     * order.
     */
    enum NoiseSuppressionMode {
        Quality(0x00),
        Normal(0x02),
        Aggressive(0x03);

        public final int code;

        NoiseSuppressionMode(int code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static NoiseSuppressionMode[] allValues() {
            return new NoiseSuppressionMode[] {Quality, Normal, Aggressive};
        }

        public int getCode() {
            return code;
        }

        /**
         * Code 1 and any other unlisted value fall through with the explicit 0 case into the
         * default and return Quality.
         */
        public static NoiseSuppressionMode fromCode(int code) {
            switch (code) {
            case 2:
                return Normal;
            case 3:
                return Aggressive;
            case 0:
            default:
                return Quality;
            }
        }
    }

    /**
     * This only holds two int values and a marker annotation. Nothing in this file refers to them.
     */
    interface ModeConstants {
        int MODE_VALUE_1 = 1;
        int MODE_VALUE_2 = 2;

        /**
         * SOURCE retention makes the compiler drop the annotation, so it is absent from class
         * files and cannot be read by reflection at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface ModeDef {
        }
    }

    enum SwitchState {
        OFF(0x00),
        ON(0x01);

        public final int code;

        SwitchState(int code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static SwitchState[] allValues() {
            return new SwitchState[] {OFF, ON};
        }

        public int getCode() {
            return code;
        }

        /**
         * Only exactly 1 yields ON. Any other value, including 2 or -1, yields OFF.
         */
        public static SwitchState fromCode(int code) {
            if (code == 1) {
                return ON;
            } else {
                return OFF;
            }
        }
    }

    /**
     * Unlike most enums here, this one has no fromCode. Turning a raw code back into a constant
     * means comparing it against getCode over allValues.
     */
    enum NoiseCancelMode {
        NORMAL(0x00),
        NC(0x01);

        public final int code;

        NoiseCancelMode(int code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static NoiseCancelMode[] allValues() {
            return new NoiseCancelMode[] {NORMAL, NC};
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The nested enums are implicitly public and static, so they are referenced as
     * DeviceSettings.SettingAccess and DeviceSettings.SettingItem.
     */
    interface DeviceSettings {

        /**
         * There is no reverse lookup. Only 1 and 2 are defined.
         */
        enum SettingAccess {
            READ(0x01),
            SETTING(0x02);

            public final int code;

            SettingAccess(int code) {
                this.code = code;
            }

            /** 获取所有枚举值 */
            public static SettingAccess[] allValues() {
                return new SettingAccess[] {READ, SETTING};
            }

            public int getCode() {
                return code;
            }
        }

        /**
         * Codes are sparse: 0x05 to 0x0E, 0x1C, 0x1D and 0x21 to 0x30 have no item. BATTERY_MODE
         * (0x20) is declared between VPU_GAIN (0x13) and MIC_GAIN (0x14), so ordinal order is not
         * code order.
         */
        enum SettingItem {
            BACK_LIGHT_TIME(0x01),
            BACK_LIGHT_BRIGHTNESS(0x02),
            LANGUAGE(0x03),
            AUTO_DELETE_RECORD_FILE(0x04),

            ENABLE_VAD(0x0F),
            REC_SCENE(0x10),
            REC_MODE(0x11),
            VAD_SENSITIVITY(0x12),
            VPU_GAIN(0x13),
            BATTERY_MODE(0x20),

            MIC_GAIN(0x14),
            WIFI_CHANNEL(0x15),
            SWITCH_HANDLER_ID(0x16),
            AUTO_POWER_OFF(0x17),
            SAVE_RAW_FILE(0x18),
            AUTO_RECORD(0x19),
            AUTO_SYNC(0x1A),
            FIND_MY(0x1B),
            VPU_CLK(0x1E),
            AUTO_STOP_RECORD(0x1F),
            IBEACON_WAKEUP(0x31);

            public final int code;

            SettingItem(int code) {
                this.code = code;
            }

            /** 获取所有枚举值 */
            public static SettingItem[] allValues() {
                // This follows declaration order, so BATTERY_MODE comes tenth, ahead of MIC_GAIN,
                // even though its code is higher.
                return new SettingItem[] {BACK_LIGHT_TIME,
                        BACK_LIGHT_BRIGHTNESS,
                        LANGUAGE,
                        AUTO_DELETE_RECORD_FILE,
                        ENABLE_VAD,
                        REC_SCENE,
                        REC_MODE,
                        VAD_SENSITIVITY,
                        VPU_GAIN,
                        BATTERY_MODE,
                        MIC_GAIN,
                        WIFI_CHANNEL,
                        SWITCH_HANDLER_ID,
                        AUTO_POWER_OFF,
                        SAVE_RAW_FILE,
                        AUTO_RECORD,
                        AUTO_SYNC,
                        FIND_MY,
                        VPU_CLK,
                        AUTO_STOP_RECORD,
                        IBEACON_WAKEUP};
            }

            public int getCode() {
                return code;
            }

            /**
             * Every declared code resolves to its item. Any other code returns null, so callers
             * must check the result before use.
             */
            public static SettingItem fromCode(int code) {
                // Example: 0x20 (32) returns BATTERY_MODE. 0x1C lies inside the declared range but
                // has no case, so it reaches the default.
                switch (code) {
                case 0x01:
                    return BACK_LIGHT_TIME;
                case 0x02:
                    return BACK_LIGHT_BRIGHTNESS;
                case 0x03:
                    return LANGUAGE;
                case 0x04:
                    return AUTO_DELETE_RECORD_FILE;
                case 0x0F:
                    return ENABLE_VAD;
                case 0x10:
                    return REC_SCENE;
                case 0x11:
                    return REC_MODE;
                case 0x12:
                    return VAD_SENSITIVITY;
                case 0x13:
                    return VPU_GAIN;
                case 0x14:
                    return MIC_GAIN;
                case 0x15:
                    return WIFI_CHANNEL;
                case 0x17:
                    return AUTO_POWER_OFF;
                case 0x18:
                    return SAVE_RAW_FILE;
                case 0x16:
                    return SWITCH_HANDLER_ID;
                case 0x19:
                    return AUTO_RECORD;
                case 0x1A:
                    return AUTO_SYNC;
                case 0x1B:
                    return FIND_MY;
                case 0x1E:
                    return VPU_CLK;
                case 0x1F:
                    return AUTO_STOP_RECORD;
                case 0x20:
                    return BATTERY_MODE;
                case 0x31:
                    return IBEACON_WAKEUP;
                default:
                    return null;
                }
            }
        }
    }

    /**
     * Only codes 1 and 7 exist. fromCode maps 7 to CALL and everything else, including 0, to
     * NORMAL, so fromCode(0) and fromCode(1) give the same result.
     */
    enum AudioMode {
        NORMAL(0x01),
        CALL(0x07);

        public final int code;

        AudioMode(int code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static AudioMode[] allValues() {
            return new AudioMode[] {NORMAL, CALL};
        }

        public int getCode() {
            return code;
        }

        public static AudioMode fromCode(int code) {
            switch (code) {
            case 1:
                return NORMAL;
            case 7:
                return CALL;
            default:
                return NORMAL;
            }
        }
    }

    /**
     * Codes run from 0 to 5 without gaps, in declaration order.
     */
    enum AutoOffTimer {
        OFF(0x00),
        SHUT_DOWN(0x01),
        MIN_15(0x02),
        MIN_30(0x03),
        HOUR_1(0x04),
        HOUR_5(0x05);

        public final int code;

        AutoOffTimer(int code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static AutoOffTimer[] allValues() {
            return new AutoOffTimer[] {OFF, SHUT_DOWN, MIN_15, MIN_30, HOUR_1, HOUR_5};
        }

        public int getCode() {
            return code;
        }

        /**
         * Codes 0 to 4 have explicit cases. Code 5 has no case and reaches HOUR_5 through the
         * default, as do 6, 100 and -1.
         */
        public static AutoOffTimer fromCode(int code) {
            switch (code) {
            case 0:
                return OFF;
            case 1:
                return SHUT_DOWN;
            case 2:
                return MIN_15;
            case 3:
                return MIN_30;
            case 4:
                return HOUR_1;
            default:
                return HOUR_5;
            }
        }
    }

    /**
     * Codes are longs so that RECORDING can hold 0x1003 alongside the small state values.
     */
    enum DeviceState {
        IDLE(IDLE_CODE),
        RECORD(RECORD_CODE),
        TRANSFER(TRANSFER_CODE),
        RECORDING(RECORDING_CODE),
        SWITCH_ON(SWITCH_ON_CODE),
        SWITCH_OFF(SWITCH_OFF_CODE);

        public final long code;

        DeviceState(long code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static DeviceState[] allValues() {
            return new DeviceState[] {IDLE, RECORD, TRANSFER, RECORDING, SWITCH_ON, SWITCH_OFF};
        }

        public long getCode() {
            return code;
        }

        @Override
        public String toString() {
            // The code prints in decimal, so RECORDING shows as RECORDING{code=4099}.
            return String.format(Locale.getDefault(), "%s{code=%d}", name(), code);
        }

        /**
         * currentState is checked first and overrides code. For example, fromCodes(0x02, 0x1003)
         * returns RECORDING. The code chain has no RECORDING branch, so fromCodes(0x1003, 0x00)
         * returns IDLE, as does any unknown code.
         */
        public static DeviceState fromCodes(long code, long currentState) {
            if (currentState == RECORDING_CODE) {
                return RECORDING;
            }
            if (code == IDLE_CODE) {
                return IDLE;
            } else if (code == RECORD_CODE) {
                return RECORD;
            } else if (code == TRANSFER_CODE) {
                return TRANSFER;
            } else if (code == SWITCH_ON_CODE) {
                return SWITCH_ON;
            } else if (code == SWITCH_OFF_CODE) {
                return SWITCH_OFF;
            } else {
                return IDLE;
            }
        }
    }

    /**
     * Each vendor stores the long constant declared above. The field is named manufacturerCode,
     * but getCode returns it like the other enums.
     */
    enum ChipVendor {
        MTK(MTK_CODE), Nordic(NORDIC_CODE);

        public final long manufacturerCode;

        ChipVendor(long manufacturerCode) {
            this.manufacturerCode = manufacturerCode;
        }

        /** 获取所有枚举值 */
        public static ChipVendor[] allValues() {
            return new ChipVendor[] {MTK, Nordic};
        }

        public long getCode() {
            return manufacturerCode;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s{manufacturerCode=%d}", name(), manufacturerCode);
        }

        /**
         * Only 0x46 (70) and 0x59 (89) match. Every other value returns null, so the result must
         * be checked before use.
         */
        public static ChipVendor fromCode(long code) {
            if (code == MTK_CODE) {
                return MTK;
            } else if (code == NORDIC_CODE) {
                return Nordic;
            } else {
                return null;
            }
        }
    }

    /**
     * There is no reverse lookup. This RECORD (0x01) belongs to its own space and is unrelated to
     * DeviceState.RECORD, even though the values are equal.
     */
    enum ShutdownTarget {
        PHONE(0x00),
        RECORD(0x01),
        SHUT_DOWN(0x02);

        public final int code;

        ShutdownTarget(int code) {
            this.code = code;
        }

        /** 获取所有枚举值 */
        public static ShutdownTarget[] allValues() {
            return new ShutdownTarget[] {PHONE, RECORD, SHUT_DOWN};
        }

        public int getCode() {
            return code;
        }
    }

}
