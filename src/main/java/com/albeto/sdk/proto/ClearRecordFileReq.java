/*
 * Stateless command: having no fields or constructor, every instance yields the same type pair and
 * therefore the same packet.
 */
package com.albeto.sdk.proto;

/**
 * Only the type codes are set here: protocol 1, request 104. Packing is left to BleCommand.
 */
public class ClearRecordFileReq extends BleCommand {
    @Override
    public int getBleProtocolType() {
        return 1;
    }
    @Override
    public int getBleRequestType() {
        return 104;
    }
}
