/*
 * Builds the BLE request that sets a string under a numeric key, using request type 0x8B.
 * CommonStringSetRsp answers it with the same confirm type. The constructor converts the value to
 * UTF-8 once, and enPkg appends the key, the byte length and those bytes to the inherited header.
 */
package sdk.ble.entity.request;

import com.albeto.sdk.proto.BleCommand;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;

/**
 * CommonStringSetReq represents a BLE request to set a string value for a specific key.
 * This class constructs the data packet to be sent over BLE and handles the encoding.
 */
public class CommonStringSetReq extends BleCommand {
    public final int key;
    public final byte[] valueBytes;

    /**
     * Constructs a new CommonStringSetReq with the given key and string value.
     * @param key The integer key to identify the setting.
     * @param value The string value to set for the given key.
     */
    public CommonStringSetReq(int key, String value) {
        this.key = key;
        // Length is counted in UTF-8 bytes, not characters: "é" takes two bytes. A null value
        // throws here.
        this.valueBytes = value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBleRequestType() {
        return 0x8B;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBleProtocolType() {
        return 1;
    }

    /**
     * Encodes the request into a byte array to be sent over BLE.
     * The packet structure is: [Header] [key(1b)] [value_length(1b)] [value_bytes(var)]
     *
     * @return The encoded byte array for the request.
     */
    @Override
    public byte[] enPkg() {
        byte[] headerBytes = packHead();
        if (headerBytes.length <= 0) {
            return headerBytes;
        }

        // toBytes1 keeps only the low byte, so both the key and the value length must be in
        // 0..255. A 300-byte value would carry the length byte 44.
        byte[] keyBytes = TntBleCommUtils.getInstance().toBytes1(key);
        byte[] valueLengthBytes = TntBleCommUtils.getInstance().toBytes1(valueBytes.length);

        return byteMergeAll(headerBytes, keyBytes, valueLengthBytes, valueBytes);
    }
}
