/*
 * The unchecked error for a gauge that does not answer or answers outside the protocol; it carries
 * only a message.
 */
package com.lanrelin.sdklib.comms.connections;

/**
 * A gauge gave no reply, or one that does not fit the protocol. Unchecked, so the interface calls
 * that declare no IOException can raise it too.
 */
public class GaugeInterfaceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public GaugeInterfaceException(String message) {
        super(message);
    }
}
