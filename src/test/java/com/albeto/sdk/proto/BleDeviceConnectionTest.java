/*
 * Feeds raw notification frames and bind requests to a BleDeviceConnection and checks which
 * BleEventListener callbacks follow. The listener is a dynamic proxy whose handler records each
 * call's method name in events and its argument array in args, so index n of both lists describes
 * the same, nth callback. Each test builds a fresh connection, but the two lists belong to the
 * test instance, which JUnit creates anew for every test method.
 */
package com.albeto.sdk.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.torsatec.penblesdk.entity.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceConnectionTest {

    final List<String> events = new ArrayList<>();
    final List<Object[]> args = new ArrayList<>();

    BleDeviceConnection connection() {
        BleDeviceConnection connection = new BleDeviceConnection(RuntimeEnvironment.getApplication(), "key");
        // Every listener method is answered by this one handler, which records the call and
        // returns null.
        connection.setBleEventListener((BleEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleEventListener.class}, (proxy, method, a) -> {
                    events.add(method.getName());
                    args.add(a);
                    return null;
                }));
        return connection;
    }

    @Test
    public void unsolicitedFramesBecomeListenerEvents() {
        BleDeviceConnection connection = connection();
        // The device started recording 0x64 on its own: reply 20 with session, start and status.
        connection.onNotify(BleFramesTest.bytes(0x01, 0x14, 0x00, 0x64, 0, 0, 0, 0x40, 0x1F, 0, 0, 0x00));
        assertEquals("deviceOpRecordStart", events.get(0));
        // Argument 1 of the callback is the parsed reply; the session id 0x64 comes from the four
        // bytes after the header, read low byte first (0x64, 0, 0, 0).
        assertEquals(0x64L, ((RecordStartRsp) args.get(0)[1]).getSessionId());

        // Battery status 9: charging, 55 %; getChargingState reads it back from the agent.
        connection.onNotify(BleFramesTest.bytes(0x01, 0x09, 0x00, 0x01, 55));
        assertEquals("chargingStatusChange", events.get(1));
        // isCharging and getBatteryLevel are checked in addition to the event, so the status frame
        // must also update the connection's own state.
        assertTrue(connection.isCharging());
        assertEquals(55, connection.getBatteryLevel());

        // A frame of an unknown command is handed on raw.
        connection.onNotify(BleFramesTest.bytes(0x01, 0x77, 0x00, 0x01));
        assertEquals("deviceNewFeature", events.get(2));
    }

    @Test
    public void bindingWithoutAddressOrTokenFailsAtOnce() {
        BleDeviceConnection connection = connection();
        BleDevice noAddress = new BleDevice("n", "", 0, 0, 881, "V", 1, "881000000000001", 0, 0);
        // The device's address, its second constructor argument, is empty.
        connection.bindDeviceSimple(noAddress, "token", "", "", false);
        assertEquals("bleConnectFail", events.get(0));
        // The error constant is the listener call's second argument, and the connection must not
        // stay busy after the failed bind.
        assertEquals(ProtocolConstants.HandshakeError.UUID_IS_EMPTY, args.get(0)[1]);
        assertFalse(connection.isBusy());
    }
}
