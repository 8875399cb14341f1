/*
 * Parses the six-byte head shared by every batch entry and supplies the little-endian readers that
 * the entry and descriptor classes build on. Subclasses call setBytes here first, then continue
 * reading from HEADER_SIZE.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Common head of every batch entry, little endian: marker (2 bytes) and time (4 bytes, seconds
 * since 1970). Marker byte 0 is 0xA5 for an included entry or 0x05 for one the gauge excluded;
 * bit 0x02 of byte 1 marks a calibration entry. Subclasses read their fields after the head and
 * leave them at 0 when the entry is too short.
 */
public class BatchEntry {
    public static final int HEADER_SIZE = 6;

    /**
     * getMarker returns this array itself, so a caller that edits it changes the entry.
     */
    private final byte[] mMarker = new byte[2];
    private int mTime;

    public void setBytes(byte[] bytes) {
        // Too short or null leaves the marker zero and the time 0.
        if ((bytes == null) || (bytes.length < HEADER_SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, 0);
        buffer.get(mMarker);
        mTime = buffer.getInt();
    }

    public byte[] getMarker() {
        return mMarker;
    }

    /**
     * Raw unsigned seconds; callers mask it to 32 bits.
     */
    public int getTime() {
        return mTime;
    }

    /**
     * The buffer shares the array, so writes through it change the caller's bytes. Starting at the
     * offset lets a run of relative gets read consecutive fields.
     */
    static ByteBuffer wrap(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(offset);
        return buffer;
    }

    static float[] getFloats(ByteBuffer buffer, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = buffer.getFloat();
        }
        return values;
    }

    /**
     * Reads a zero-padded text field of the given size.
     */
    static String getString(ByteBuffer buffer, int size) {
        byte[] text = new byte[size];
        buffer.get(text);
        int length = 0;
        // Bytes after the first zero are ignored. A field with no zero uses all its bytes, so a
        // full 16-byte serial is kept whole.
        while ((length < size) && (text[length] != 0)) {
            length++;
        }
        // Decoded as UTF-8, so a malformed sequence becomes the replacement character rather than
        // an error.
        return new String(text, 0, length, StandardCharsets.UTF_8);
    }
}
