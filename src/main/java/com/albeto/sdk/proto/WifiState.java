/*
 * Maps integer Wi-Fi state codes to named constants and back: each constant keeps its code,
 * getCode returns it, and fromCode turns a raw code into a constant.
 */
package com.albeto.sdk.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * WiFi 开关状态定义，取值同 WifiManager 的 WIFI_STATE_*
 */
public enum WifiState {
    TURNING_OFF(0),      // 关闭中
    OFF(1),             // 已关闭
    TURNING_ON(2),       // 开启中
    ON(3),              // 已开启
    NONE(4);            // 未知状态

    public final int code;

    WifiState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code outside 0 to 3, including NONE's own 4, maps to NONE, so this never returns null.
     */
    public static WifiState fromCode(int code) {
        switch (code) {
            case 0:
                return TURNING_OFF;
            case 1:
                return OFF;
            case 2:
                return TURNING_ON;
            case 3:
                return ON;
            default:
                return NONE;
        }
    }

    /**
     * Source retention drops this annotation at compile time, so it is never visible at run time;
     * it has no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WifiStateMarker {}
}
