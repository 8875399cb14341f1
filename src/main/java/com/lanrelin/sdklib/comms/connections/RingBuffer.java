package com.lanrelin.sdklib.comms.connections;

import java.util.Arrays;

/**
 * Keeps 0 <= tail < capacity and 0 <= length <= capacity. Valid bytes run from tail for length
 * bytes and wrap at the end of the array.
 */
public class RingBuffer {
    /**
     * Underlying byte array.
     */

    private byte[] byteArray;
    /**
     * Index of the tail of this ring buffer, can change during read operations.
     */
    private int tail = 0;
    /**
     * Amount of bytes valid within buffer, can change during read/write operations.
     */
    private int length = 0;

    public RingBuffer (int length) {
        byteArray = new byte[length];
    }

    /**
     * The given array is used directly, not copied, so outside changes to it change the buffer.
     */
    public RingBuffer (byte[] backingBuffer) {
        byteArray = backingBuffer;
    }

    /**
     * Tail and length are not checked; values outside the ranges above break read and write.
     */
    public RingBuffer (byte[] backingBuffer, int initTail, int initLength) {
        byteArray = backingBuffer;
        tail = initTail;
        length = initLength;
    }



    /**
     * Appends data to the end of this ring buffer. If insufficient space is available, only as many bytes as fit
     * are appended.
     * @param data The source data
     * @param off The offset into the source data to begin
     * @param length The amount of bytes from the source data to append
     * @return The amount of bytes written to the ring buffer
     */
    public int write (byte[] data, int off, int length) {
        // Index of where to begin writes
        int head = (tail + this.length) % byteArray.length;
        // Free space to the end of the internal array, without wrapping around
        int freeSpaceToEnd = byteArray.length - head;
        // Amount of writeable bytes, to prevent overwriting existing data
        int maxLength = Math.min(length, byteArray.length - this.length);

        // E.g. capacity 8, tail 6, length 1: head is 7 and freeSpaceToEnd is 1. Writing 3 bytes
        // puts 1 byte at index 7 and 2 at index 0, and length becomes 4.
        if (maxLength > freeSpaceToEnd) {
            // Perform 2 copies if we need to wrap around
            System.arraycopy(data, off, byteArray, head, freeSpaceToEnd);
            System.arraycopy(data, off + freeSpaceToEnd, byteArray,0, maxLength - freeSpaceToEnd);
        } else {
            // No need to wrap around so we can do a single copy
            System.arraycopy(data, off, byteArray, head, maxLength);
        }

        // Increase the reported amount of bytes within the ring buffer
        this.length += maxLength;

        // Bytes beyond the free space are dropped silently, so callers must check the returned
        // count. A zero-capacity buffer throws ArithmeticException at the modulo.
        return maxLength;
    }

    /**
     * Writes data starting from the tail of the ring buffer to the supplied target buffer. Note that if the length
     * of this ring buffer is smaller than the target buffer, only the relevant portion of the target buffer will be
     * written to and capped to this ring buffer's length.
     * @param target The target buffer to write bytes into
     * @param off The offset within the target buffer from which to write
     * @param length The number of bytes to be read. If this is larger than the valid data's length, it will be
     *               capped so that it can not read beyond the end.
     * @return The number of bytes written to the target array
     */


    public int read (byte[] target, int off, int length) {
        // Bytes from the tail to the end of the internal array, without wrapping around
        int freeSpaceToEnd = byteArray.length - tail;
        // Amount of readable bytes, capped at the length of the valid data
        int readLength = Math.min(length, this.length);

        if (readLength > freeSpaceToEnd) {
            // Perform 2 copies if we need to wrap around
            System.arraycopy(byteArray, tail, target, off, freeSpaceToEnd);
            System.arraycopy(byteArray, 0, target, off + freeSpaceToEnd, readLength - freeSpaceToEnd);
        } else {
            // No need to wrap around so we can do a single copy
            System.arraycopy(byteArray, tail, target, off, readLength);
        }

        // E.g. capacity 8, tail 7, length 4, reading 3: tail becomes 2 and length becomes 1. An
        // empty buffer returns 0 and leaves tail unchanged.
        tail = (tail + readLength) % byteArray.length;
        this.length -= readLength;
        return readLength;
    }

    /**
     * Return the length of valid data of this ring buffer.
     * @return the sum of bytes contained in this ring buffer.
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the maximum capacity of this ring buffer. Note that not all of this capacity might be occupied by valid
     * content.
     * @return Sum of valid and free bytes.
     */
    public int getMaxLength() {
        return byteArray.length;
    }

    /**
     * Gets the amount of bytes that can now be written to this buffer without overwriting existing data.
     * @return The free space in bytes
     */
    public int getFreeSpace() {
        return byteArray.length - length;
    }

    /**
     * Returns the internal backing array. Note that if the ring buffer wraps around the end, data will be non-contiguous;
     * if that is a problem, please consider copying out the data using the read method.
     * @return The full internal array of this ring buffer
     */
    public byte[] getByteArray() {
        // Writes to this array change the buffer's contents directly.
        return byteArray;
    }

    /**
     * Gets the current tail of this ring buffer. The index provided is the current starting offset of valid data; add
     * length to this value to get the offset without valid data, bear in mind that the ring buffer may wrap around.
     * @return The tail of this ring buffer
     */
    public int getTail() {
        return tail;
    }

    @Override
    public String toString () {
        // Prints the whole array, including bytes outside the valid range.
        return Arrays.toString(byteArray) + ", " + tail + ", " + length;
    }

}
