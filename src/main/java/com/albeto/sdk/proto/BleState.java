/*
 * Maps integer codes to named Bluetooth states, covering both adapter power states and link
 * connection states in one enum, and converts a raw code back to its constant.
 */
package com.albeto.sdk.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public enum BleState {
    /**
     * Sentinel for an unknown state; fromValue falls back to it.
     */
    NONE(-1),

    /**
     * Codes 10 to 13 are the numbers Android uses for adapter power states.
     */
    OFF(10),

    TURNING_ON(11),

    ON(12),

    TURNING_OFF(13),

    /**
     * Codes 0 to 3 are the numbers Android uses for profile connection states.
     */
    DISCONNECTED(0),

    CONNECTING(1),

    CONNECTED(2),

    DISCONNECTING(3);

    public final int value;

    BleState(int value){
        this.value = value;
    }

    public static BleState[] allStates(){
        return new BleState[]{
                NONE,
                OFF,
                TURNING_ON,
                ON,
                TURNING_OFF,
                DISCONNECTED,
                CONNECTING,
                CONNECTED,
                DISCONNECTING
        };
    }

    public int getValue(){
        return value;
    }

    /**
     * Any code outside the listed ones, such as 7, returns NONE, so the result is never null.
     */
    public static BleState fromValue(int value){
        switch (value) {
            case 10:
                return OFF;
            case 11:
                return TURNING_ON;
            case 12:
                return ON;
            case 13:
                return TURNING_OFF;
            case 0:
                return DISCONNECTED;
            case 1:
                return CONNECTING;
            case 2:
                return CONNECTED;
            case 3:
                return DISCONNECTING;
            case -1:
            default:
                return NONE;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceRetention {}
}
