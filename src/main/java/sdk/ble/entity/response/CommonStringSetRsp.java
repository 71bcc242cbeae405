/*
 * Parses the answer to CommonStringSetReq, whose confirm type 0x8B the base class checks. After
 * the 3-byte header come a type byte, where 255 means failure, then a length byte, then that many
 * UTF-8 bytes. Every short or malformed packet ends as STATUS_FAILURE with data set to "". A
 * successful empty string looks the same, so callers must read status.
 */
package sdk.ble.entity.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;

/**
 * CommonStringSetRsp represents the BLE response for a string setting operation,
 * which includes information about the status of the operation and returned data.
 */
public class CommonStringSetRsp extends BaseRspBleBean {

    public final String data;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;

    public int status = 0;
    public int dataType;

    /**
     * Constructs a new CommonStringSetRsp from the BLE data bytes.
     *
     * packet structure : [Header(3b)] [dataType, 255 on failure(1b)] [dataLength(1b)] [dataBytes(var)]
     * @param spBytes The byte array received from the BLE device.
     * @throws Exception If there is an error parsing the response data.
     */
    public CommonStringSetRsp(byte[] spBytes) throws Exception {
        super(spBytes);

        // With 3 bytes or fewer there is no type byte at all.
        if (spBytes.length <= 3) {
            status = STATUS_FAILURE;
            data = "";
            return;
        }

        final int statusOff = 3;
        int status = TntBleCommUtils.getInstance().readInt8(spBytes, statusOff);
        if (status == 255) {
            this.status = STATUS_FAILURE;
            data = "";
            return;
        }
        this.status = STATUS_SUCCESS;
        // Any byte other than 255 counts as success and is kept as dataType. On the failure paths
        // dataType stays 0.
        this.dataType = status;

        if (spBytes.length > 4) {
            final int lengthOff = statusOff + 1; // At index 4
            final int dataLen = TntBleCommUtils.getInstance().readInt8(spBytes, lengthOff);

            final int header_len = 5; // offset of the string bytes
            // Example: dataLen 3 needs at least 8 bytes (5 + 3), so a 7-byte packet is a failure
            // rather than a partial string.
            if (spBytes.length < header_len + dataLen) {
                this.status = STATUS_FAILURE;
                data = "";
                return;
            }

            final byte[] strBytes = new byte[dataLen];
            System.arraycopy(spBytes, header_len, strBytes, 0, dataLen);
            data = new String(strBytes, StandardCharsets.UTF_8);

        } else {
            // Exactly 4 bytes means a type byte but no length byte.
            this.status = STATUS_FAILURE;
            data = "";
        }
    }

    /**
     * Gets the string data returned from the device.
     * This field is only valid if the response status is STATUS_SUCCESS.
     *
     * @return The string data from the response.
     */
    public String getDataString() {
        return data;
    }

    public int getDataType() {
        return dataType;
    }
    /**
     * Gets the status of the response.
     *
     * @return The status code (e.g., STATUS_SUCCESS).
     */
    public int getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBleConfirmType() {
        return 0x8B;
    }
}
