/*
 * Reads a 480 calibration entry: after the shared head it takes the tile ident text, then three
 * reference values and three discrepancies, each a triple of little-endian floats.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 480 calibration entry. After the entry head (whose time is the calibration time), little
 * endian: zero-padded tile ident (16; empty when no tile), reference values (3 floats: 20, 60, 85
 * degrees), discrepancies (3 floats).
 */
public class BatchCalibrationEntry480 extends BatchEntry {
    public static final int TILE_IDENT_SIZE = 16;
    /**
     * 24 is six floats, three values and three discrepancies.
     */
    public static final int SIZE = HEADER_SIZE + TILE_IDENT_SIZE + 24;

    private String mTileIdent = "";
    private float[] mValues = new float[3];
    private float[] mDiscrepancies = new float[3];

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, HEADER_SIZE);
        // The ident stops at the first zero byte, so an all-zero field gives the empty string for
        // no tile.
        mTileIdent = getString(buffer, TILE_IDENT_SIZE);
        mValues = getFloats(buffer, 3);
        mDiscrepancies = getFloats(buffer, 3);
    }

    public String getTileIdent() {
        return mTileIdent;
    }

    public float[] getValues() {
        return mValues;
    }

    public float[] getDiscrepancies() {
        return mDiscrepancies;
    }
}
