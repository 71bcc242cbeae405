/*
 * Checks the byte layout of request and reply frames. Every frame shown starts with 0x01, a
 * command byte and 0x00, followed by a payload whose multi-byte numbers are stored low byte first.
 * Reply classes parse their bytes in the constructor and throw when the command byte is not
 * theirs; request classes produce their frame from enPkg. Short replies and empty text fields must
 * parse to zeros and empty strings, not fail. The bytes helper is also used by
 * BleDeviceConnectionTest.
 */
package com.albeto.sdk.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BleFramesTest {

    /**
     * The cast keeps the low eight bits, so literals above 0x7F can be written unsigned: 0xFD
     * becomes -3, and 0x1F4 would become 0xF4.
     */
    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void handshakeReplyIsParsedLittleEndian() throws Exception {
        // Worked reading: 0x17, 0x00 give port version 23, and the last three bytes 0x03, 0x02,
        // 0x01, low byte first, give version 0x010203.
        DeviceInfoRsp rsp = new DeviceInfoRsp(bytes(0x01, 0x01, 0x00, 0x00, 0x17, 0x00, 0x08, 0x1E, 0x02, 0x01, 0x00, 0x01,
                'V', 0x03, 0x02, 0x01));
        assertEquals(0, rsp.getStatus());
        assertEquals(23, rsp.getPortVersion());
        assertEquals(8, rsp.getTimezone());
        assertEquals(30, rsp.getTimezoneMin());
        assertEquals(2, rsp.getAudioChannel());
        assertTrue(rsp.isSupportWifi());
        assertTrue(rsp.isOggAudio());
        assertEquals("V", rsp.getVersionType());
        assertEquals(0x010203, rsp.getVersion());

        StorageRsp storage = new StorageRsp(bytes(0x01, 0x06, 0x00, 0x00, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0, 0, 0, 0));
        // Free 0x1000 is the first two payload bytes 0x00, 0x10 read low byte first; total
        // 0x01000000 has its 0x01 at byte 14.
        assertEquals(0x1000, storage.getFree());
        assertEquals(0x01000000L, storage.getTotal());
    }

    @Test
    public void shortRepliesAndEmptyFieldsReadAsSent() throws Exception {
        // An empty SSID: the field's first byte ends it.
        byte[] router = new byte[37];
        router[0] = 0x01;
        router[1] = 0x0F;
        router[36] = 0x01;
        assertEquals("", new GetRouterSsidRsp(router).getSsid());
        // The status is the last of the 37 bytes, after the SSID field, so status 1 comes from
        // router[36].
        assertEquals(1, new GetRouterSsidRsp(router).getStatus());

        // A pause reply without the file size still carries session, reason and file flag.
        RecordPauseRsp pause = new RecordPauseRsp(bytes(0x01, 21, 0x00, 0x04, 0x03, 0x02, 0x01, 0x05, 0x01));
        // The bytes 0x04, 0x03, 0x02, 0x01 read low byte first give 0x01020304.
        assertEquals(0x01020304L, pause.getSessionId());
        assertEquals(5, pause.getReason());
        assertTrue(pause.isFileExist());

        // A reply of only the header and one status byte still parses.
        assertEquals(1, new ResetLensRsp(bytes(0x01, 13, 0x00, 0x01)).getStatus());

        // Twelve bytes of device info carry no version.
        DeviceInfoRsp info = new DeviceInfoRsp(bytes(0x01, 0x01, 0x00, 0x00, 0x17, 0x00, 0x08, 0x1E, 0x02, 0x01, 0x00, 0x01));
        assertEquals(2, info.getAudioChannel());
        assertEquals(0, info.getVersion());

        // An empty field of a type the SDK does not name.
        byte[] socket = new byte[20];
        socket[0] = 0x01;
        socket[1] = 17;
        socket[3] = 9;
        WebsocketInfoRsp token = new WebsocketInfoRsp(socket);
        assertEquals("", token.getContent());
        assertTrue(token.toString().contains("type=-1"));

        // For assertSame to hold for every item, no two SettingItem values may share a code, and
        // fromCode must return the constant itself rather than a copy.
        for (ProtocolConstants.DeviceSettings.SettingItem item : ProtocolConstants.DeviceSettings.SettingItem.values()) {
            assertSame(item, ProtocolConstants.DeviceSettings.SettingItem.fromCode(item.getCode()));
        }
    }

    @Test
    public void replyOfAnotherTypeIsRejected() {
        // Command byte 0x03 is not the 0x01 that DeviceInfoRsp frames carry above, so the
        // constructor must throw; any Exception type satisfies the check.
        assertThrows(Exception.class, () -> new DeviceInfoRsp(bytes(0x01, 0x03, 0x00, 0x00, 0x17, 0x00, 0x08)));
    }

    @Test
    public void requestsAreFramedWithTypeCommandAndPayload() {
        // 0x01020304 is written low byte first as 0x04 0x03 0x02 0x01, and -3 as the single
        // two's-complement byte 0xFD.
        assertArrayEquals(bytes(0x01, 0x04, 0x00, 0x04, 0x03, 0x02, 0x01, 0x08, 0xFD),
                new TimeSyncReq(0x01020304L, 8, -3).enPkg());
        // 0x10 and 5 each fill four bytes low first, and false is the single byte 0x00.
        assertArrayEquals(bytes(0x01, 0x1A, 0x00, 0x10, 0, 0, 0, 0x05, 0, 0, 0, 0x00),
                new GetRecSessionsReq(0x10, 5, false).enPkg());

        // The key is padded with '0' to 32 characters from protocol version 9 on, 16 before.
        byte[] key = new DeviceKeyReq(1, 1, "abc", 9).enPkg();
        assertEquals(3 + 3 + 32, key.length);
        assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x02, 0x01, 0x01), java.util.Arrays.copyOf(key, 6));
        assertEquals("abc" + "0".repeat(29), new String(key, 6, 32, StandardCharsets.US_ASCII));
        // At version 2 the frame is 3 + 2 + 16 = 21 bytes, so besides the shorter key the fixed
        // part before it is also one byte shorter than at version 9.
        assertEquals(3 + 2 + 16, new DeviceKeyReq(1, 1, "abc", 2).enPkg().length);
    }
}
