/*
 * Holds what is needed to match a reply to a sent request: the accepted response ids, the payload,
 * whether a reply is expected, the callback to run, and a timestamp used for a one-second expiry.
 * Callers mark the request as handled through the consumed flag.
 */
package com.albeto.sdk.proto;

/**
 * An internal class to store information about a pending request.
 */
public class PendingRequest {

    public final int[] ids;

    public final PacketCallbacks.DataCallback callback;

    public final byte[] payload;

    public final boolean expectsReply;

    public boolean consumed = false;

    public static final long TIMEOUT_MS = 1000L;

    public long timestamp;

    public PendingRequest(byte[] orig) {
        // Shorthand form with the single id -1, a reply expected and no callback.
        this(new int[] {-1}, orig, true, null);
    }

    public PendingRequest(int[] responses, byte[] payload, boolean expectsReply,
                          PacketCallbacks.DataCallback callback) {
        this.ids = responses;
        this.callback = callback;
        this.payload = payload;
        // The creation time starts the timeout window, and setTimestamp can restart it.
        this.timestamp = System.currentTimeMillis();
        this.expectsReply = expectsReply;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public PacketCallbacks.DataCallback getCallback() {
        return callback;
    }

    public int[] getIds() {
        return ids;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean getExpectsReply() {
        return expectsReply;
    }

    public boolean isExpired() {
        // Expired once 1000 ms or more have passed; for example, a request created at t and
        // checked at t+1000 is expired.
        return System.currentTimeMillis() - timestamp >= TIMEOUT_MS;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
