/*
 * Turns conductivity samples into cleanliness column values and keeps the samples as the reading's
 * blob. Samples arrive either from a stored blob through initialise, which decodes the floats, or
 * through initialiseSurfaceCleanliness, which encodes them into mData and then sets columns 0 to
 * 4. Whether quadrants are computed depends only on the sample count, as checked by
 * isIsExtendedReading. The conversion to ug/cm2 goes through NativeReadings.convertUnit using the
 * salt family factors.
 */
package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.data.batch.Batch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Surface cleanliness reading built from the gauge's conductivity samples (uS/cm). Column 0 is
 * the cleanliness of the whole area and columns 1 to 4 the top-left, top-right, bottom-left and
 * bottom-right quadrants, all in ug/cm2. The samples are kept as the blob: little-endian floats.
 */
public class NativeSurfaceCleanlinessReading extends NativeReading {
	/**
	 * Samples in a full profile scan: an 8 by 8 grid, sent row by row from the top left.
	 */
	public static final int GaugeReadingCount = 64;
	/**
	 * Side of the square grid. quadrantMean finds a sample at index row * GRID_SIDE + column.
	 */
	private static final int GRID_SIDE = 8;

	private float[] mConductivities = new float[0];

	public NativeSurfaceCleanlinessReading(int columnCount, Batch batch) {
		super(columnCount, batch);
	}

	@Override
	public void initialise(int row, int group, int year, int month, int day, int hour, int minute, int second,
						   int flags, boolean hasDate, int modified, String type, double longitude, double latitude,
						   byte[] data) {
		super.initialise(row, group, year, month, day, hour, minute, second, flags, hasDate, modified, type,
				longitude, latitude, data);

		// A reading stored without a blob has no samples.
		mConductivities = new float[data == null ? 0 : data.length / 4];
		if (data != null) {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			// Integer division by 4 ignores trailing bytes that do not make a whole float, so the
			// loop never reads past the end of the buffer.
			for (int i = 0; i < mConductivities.length; i++)
				mConductivities[i] = buffer.getFloat();
		}
	}

	/**
	 * Sets the samples and works out the column values. Only a full scan of GaugeReadingCount
	 * samples has quadrants; otherwise they are NaN and column 0 uses the mean of the samples.
	 */
	public void initialiseSurfaceCleanliness(float[] conductivities) {
		// Cloned, so that later changes to the caller's array do not alter the samples.
		mConductivities = conductivities.clone();
		ByteBuffer buffer = ByteBuffer.allocate(mConductivities.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (float conductivity : mConductivities)
			buffer.putFloat(conductivity);
		mData = buffer.array();

		// At most five columns are written; a reading with fewer columns gets only the ones it
		// has.
		int columns = Math.min(mValues.length, 5);
		if (columns > 0)
			setValue(0, toCleanliness(getConductivity()));
		for (int quadrant = 1; quadrant < columns; quadrant++)
			setValue(quadrant, isIsExtendedReading() ? toCleanliness(quadrantMean(quadrant)) : Double.NaN);
	}

	/**
	 * Mean conductivity of the samples in uS/cm, NaN when there are none.
	 */
	public double getConductivity() {
		if (mConductivities.length == 0)
			return Double.NaN;
		double sum = 0;
		for (float conductivity : mConductivities)
			sum += conductivity;
		return sum / mConductivities.length;
	}

	public boolean isIsExtendedReading() {
		return mConductivities.length == GaugeReadingCount;
	}

	/**
	 * Quadrant 1 is the top-left 4 by 4 block of the grid, 2 top-right, 3 bottom-left and 4
	 * bottom-right.
	 */
	private double quadrantMean(int quadrant) {
		// Example: quadrant 4 starts at row 4, column 4. It sums samples 36 to 39, 44 to 47, 52 to
		// 55 and 60 to 63, then divides by 16.
		int half = GRID_SIDE / 2;
		int firstRow = quadrant >= 3 ? half : 0;
		int firstColumn = (quadrant == 2 || quadrant == 4) ? half : 0;
		double sum = 0;
		for (int row = firstRow; row < firstRow + half; row++) {
			for (int column = firstColumn; column < firstColumn + half; column++)
				sum += mConductivities[row * GRID_SIDE + column];
		}
		return sum / (half * half);
	}

	private static double toCleanliness(double conductivity) {
		return NativeReadings.convertUnit(conductivity, NativeReadings.UNIT_MICROSIEMENS_PER_CM,
				NativeReadings.UNIT_MICROGRAMS_PER_CM2);
	}
}
