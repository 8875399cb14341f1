/*
 * Reordering the constants changes their ordinal values, which any code comparing or iterating
 * them would see.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Steps of sending one message on a slot, in wire order.
 */
public enum SlotSendStates {
    Initiator,
    Sequence,
    StartMessageBody,
    Message,
    EndMessageBody,
    CRC,
    EndMessage
}
