/*
 * Any code can read or overwrite id and index directly; both are statics shared by the whole
 * process.
 */
package com.albeto.sdk.proto;

/**
 * Identity of the current secure session; BluetoothLeOperation.resetSecurityState clears it.
 */
public class SessionState {
    public static String id = "";
    public static int index = 0;
}
