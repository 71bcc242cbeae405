package com.albeto.sdk.proto;

import java.util.UUID;

/**
 * A BLE GATT operation on a characteristic or descriptor,
 * with timeout and cancellation state.
 */
public class BleOperation {

  /** Timeout for executing the operation in milliseconds */
  public static final long TIMEOUT_MS = 1000L;

  /** Type of GATT operation */
  public final OperationType type;

  /** Service UUID of the target */
  public final UUID serviceUuid;

  /** Characteristic UUID of the target */
  public final UUID characteristicUuid;

  /** Payload of the operation */
  public byte[] data;

  public final ProtoCallbacks.ByteArrayIntCallback callback;
  /** IDs associated with this operation */
  public int[] ids;

  /** Listener for operation results */
  public final ProtoCallbacks.ByteArrayCallback listener;

  /** Flag indicating if cancellation has been requested */
  public boolean cancelled = false;

  /** Timestamp when the operation was started */
  public long startTime;
  /**
   * Only the ids-less constructor sets this; every other path leaves it false.
   */
  public boolean noResponse = false;

  /**
   * Creates an operation with ids and a payload.
   */
  public BleOperation(OperationType type,
                      int[] ids,
                      UUID serviceUuid,
                      UUID characteristicUuid,
                      byte[] data,
                      ProtoCallbacks.ByteArrayIntCallback callback,
                      ProtoCallbacks.ByteArrayCallback listener) {
    this.type = type;
    this.ids = ids;
    this.callback = callback;
    this.listener = listener;
    this.serviceUuid = serviceUuid;
    this.characteristicUuid = characteristicUuid;
    this.data = data;
  }

  /**
   * Creates an operation without ids or payload.
   */
  public BleOperation(OperationType type, UUID serviceUuid,
                      UUID characteristicUuid,
                      boolean noResponse, ProtoCallbacks.ByteArrayIntCallback callback,
                      ProtoCallbacks.ByteArrayCallback listener) {
    // This constructor leaves data and ids null and startTime 0, so callers must not assume a
    // payload exists.
    this.type = type;
    this.callback = callback;
    this.listener = listener;
    this.serviceUuid = serviceUuid;
    this.characteristicUuid = characteristicUuid;
    this.noResponse = noResponse;
  }

  /**
   * Creates an operation with the single id {@code -1} and no listener.
   */
  public BleOperation(OperationType type, UUID serviceUuid, UUID characteristicUuid, byte[] data,
                      ProtoCallbacks.ByteArrayIntCallback callback) {
    // Uses the single placeholder id -1 and a null listener. noResponse stays false.
    this(type, new int[]{-1}, serviceUuid, characteristicUuid, data, callback, null);
  }

  /**
   * Sets whether the operation is cancelled.
   */
  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public UUID getCharacteristicUuid() {
    return characteristicUuid;
  }

  public ProtoCallbacks.ByteArrayIntCallback getCallback() {
    return callback;
  }

  /**
   * Type of BLE GATT operation:
   * - CharacteristicWrite: Write to a characteristic
   * - CharacteristicRead: Read from a characteristic
   * - DescriptorWrite: Write to a descriptor
   * - DescriptorRead: Read from a descriptor
   */
  public enum OperationType {
    CharacteristicWrite, CharacteristicRead,
    DescriptorWrite, DescriptorRead;

    /**
     * Returns all operation types as an array
     */
    public static OperationType[] getAll() {
      // Builds a new array on every call, in declaration order.
      return new OperationType[]{
          CharacteristicWrite,
          CharacteristicRead,
          DescriptorWrite,
          DescriptorRead
      };
    }
  }

  public OperationType getType() {
    return type;
  }

  public com.albeto.sdk.proto.ProtoCallbacks.ByteArrayCallback getListener() {
    return listener;
  }

  /**
   * Returns the stored array itself, so changes by the caller affect this operation.
   */
  public int[] getIds() {
    return ids;
  }

  public UUID getServiceUuid() {
    return serviceUuid;
  }

  /**
   * Returns the stored payload array itself, not a copy.
   */
  public byte[] getData() {
    return data;
  }

  public boolean isNoResponse() {
    return noResponse;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getStartTime() {
    return startTime;
  }

  /** Checks if operation has timed out based on TIMEOUT_MS from start time */
  public boolean isTimedOut() {
    // Exactly 1000 ms counts as timed out. If setStartTime was never called, startTime is 0 and
    // this is true at once. It uses the wall clock, so clock changes shift the result.
    return System.currentTimeMillis() - startTime >= TIMEOUT_MS;
  }

  /**
   * Checks if the operation has been cancelled
   * @return true if cancelled, false otherwise
   */
  public boolean isCancelled() {
    return cancelled;
  }
}
