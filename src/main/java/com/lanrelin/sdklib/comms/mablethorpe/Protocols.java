/*
 * The protocols a slot can run, mapped to wire bytes by ProtocolsEnum.getId.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Protocols a slot can be linked for. The wire id of each is given by ProtocolsEnum.
 */
public enum Protocols {
    Batch,
    RemoteControl
}
