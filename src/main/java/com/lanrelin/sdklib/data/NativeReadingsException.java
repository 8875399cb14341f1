/*
 * Unchecked exception holding either an error code or a message; toString reports only the code,
 * which is 0 when the message constructor was used.
 */
package com.lanrelin.sdklib.data;

public class NativeReadingsException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private int mError;

    NativeReadingsException(int error) {
        mError = error;
    }

    NativeReadingsException(String detailMessage) {
        super(detailMessage);
    }

    public String toString() {
        return "SQLiteException[" + mError +"]";
    }
}
