/*
 * Transport-independent byte stream that the gauge interfaces and raw comms read and write
 * through. It mirrors the java.io stream calls plus connect, disconnect and device identification.
 */
package com.lanrelin.sdklib.comms.connections;

import java.io.IOException;

/**
 * A byte stream to one gauge, such as a Bluetooth classic or LE link. connect() must succeed
 * before reads and writes.
 */
public interface GaugeEndPoint {
    String getDeviceName();

    String getDeviceAddress();

    /**
     * Reports success as a boolean rather than throwing, so callers must check the result.
     */
    boolean connect();

    void disconnect();

    void write(int oneByte) throws IOException;

    void write(byte[] buffer) throws IOException;

    void write(byte[] buffer, int offset, int count) throws IOException;

    void flush() throws IOException;

    int read(byte[] buffer) throws IOException;

    int read(byte[] buffer, int byteOffset, int byteCount) throws IOException;

    int read() throws IOException;

    /**
     * Like InputStream.available, the count of bytes that can be read now, used to check for
     * pending data.
     */
    int available() throws IOException;
}
