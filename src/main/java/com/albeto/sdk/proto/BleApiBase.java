/*
 * Empty interface that BleDeviceApi extends; it declares no methods.
 */
package com.albeto.sdk.proto;

public interface BleApiBase {
}
