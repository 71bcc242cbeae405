/*
 * Turns a JSON file-delete reply into a session id and a status code. BaseRspPkg parses the raw
 * bytes and exposes the json object; this class then copies two optional fields out of it, and
 * reports PDU type 14 so dispatch can select it.
 */
package com.albeto.sdk.proto;

import org.json.JSONObject;

/**
 * Response package class for file deletion operations, inheriting from BaseRspPkg
 * Responsible for parsing deletion response data returned by the device, including session ID and status code
 */
public class FileDeleteRsp extends BaseRspPkg {

    // Deletion operation session ID, used to identify correspondence with requests
    public long sessionId;
    // Deletion operation status code
    public int status;

    /**
     * Constructor
     *
     * @param bytes Raw binary data of the response packet
     * @throws Exception Throws exception if parsing fails (inherited from parent class)
     */
    public FileDeleteRsp(byte[] bytes) throws Exception {
        // The parent must run first because it fills the json field that the lines below read; if
        // it leaves json null, both fields stay 0.
        super(bytes);

        // Extract valid fields from the parsed JSON object
        if (json != null) {
            // Parse session ID (if exists)
            if (json.has("session")) {
                // A missing key is skipped rather than treated as an error, so a reply without
                // "session" leaves sessionId at 0, and the same holds for status.
                this.sessionId = json.getLong("session");
            }
            // Parse status code (if exists)
            if (json.has("status")) {
                this.status = json.getInt("status");
            }
        }
    }

    // Getter methods: Provide read-only access to response data
    public long getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Overrides toString() for easy viewing of response information and debugging
     * @return String containing all response fields
     */
    @Override
    public String toString() {
        return "FileDeleteRsp{" +
                "sessionId=" + sessionId +
                ", status=" + status +
                "} " +
                super.toString(); // Includes base class information
    }

    /**
     * Implementation of PDU type method for protocol dispatching
     * @return Response packet type
     */
    @Override
    public int getPduType() {
        // Fixed PDU type used to route delete replies to this class.
        return 14;
    }
}
