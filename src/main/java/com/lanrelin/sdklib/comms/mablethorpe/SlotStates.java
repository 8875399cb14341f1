/*
 * A Slot starts in NoLink, and setProtocol leaves this state unchanged.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * Link state of a slot: no link, link requested and not yet acknowledged, or linked.
 */
public enum SlotStates {
    NoLink,
    WaitingOnLink,
    Linked
}
