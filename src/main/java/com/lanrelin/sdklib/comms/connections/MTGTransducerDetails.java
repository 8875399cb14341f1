/*
 * A plain holder for an ultrasonic transducer's model and serial.
 */
package com.lanrelin.sdklib.comms.connections;

/**
 * Model and serial of the transducer on an ultrasonic gauge.
 */
public class MTGTransducerDetails {
    public String probeModel;
    public String probeSerial;
}
