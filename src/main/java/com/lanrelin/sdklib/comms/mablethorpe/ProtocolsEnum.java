/*
 * Maps each Protocols value to its one-byte wire id through a switch.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Wire ids of the protocols, sent as the single payload byte of a link request.
 */
public class ProtocolsEnum {
    public static final byte BATCH = 1;
    public static final byte REMOTE_CONTROL = 2;

    public static byte getId(Protocols protocol) {
        switch (protocol) {
            case Batch:
                return BATCH;
            case RemoteControl:
                return REMOTE_CONTROL;
            // A Protocols constant without its own case here would be sent as 0.
            default:
                return 0;
        }
    }
}
