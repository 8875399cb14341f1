/*
 * Unchecked exception that carries only a message, so callers do not have to declare it.
 */
package com.lanrelin.sdklib.comms.connections;

/**
 * Thrown when a connection to a gauge cannot be created.
 */
public class GaugeConnectionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public GaugeConnectionException(String message) {
        super(message);
    }
}
