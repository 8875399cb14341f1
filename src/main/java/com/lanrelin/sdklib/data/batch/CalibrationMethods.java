/*
 * Stored with name() and matched by name in SingleColumnBatch, so renaming a constant makes stored
 * batches read as None.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * Calibration method of a single-column batch, as reported by the gauge. Stored in the batch
 * header by name.
 */
public enum CalibrationMethods {
	None,
	Factory,
	Zero,
	ZeroOffset,
	OnePoint,
	TwoPoint,
	Smooth,
	SmoothAutoCalibration,
	TwoPointAutoCalibration,
	SSPC,
	ASTM,
	ISO,
	Swedish,
	CoatingMaterial,
	Velocity
}
