/*
 * Filled through setters and stored whole by Java serialization, so every field type, nested
 * wrappers included, is Serializable. The calibration method is an enum with a fixed code table.
 * The material and transducer wrappers accept any int, because their fromInteger builds a new
 * wrapper without checking the code. Doubles never set stay NaN, the serial stays empty and object
 * fields stay null.
 */
package com.lanrelin.sdklib.data.batch;

import java.io.Serializable;
import java.util.Date;

/**
 * Calibration record of an ultrasonic batch: the two calibration points, the velocity, the method
 * and material, and the transducer details. Kept serialized in the batch header.
 */
public class UltrasonicCalibrationInfo implements Serializable {
	/**
	 * A fixed version id, so stored header text still deserializes after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The gauge's calibration type codes.
	 */
	public enum UltrasonicCalibrationMethods {
		/**
		 * Codes 0 to 7 in declaration order.
		 */
		ZeroSet(0),
		ZeroSetRemote(1),
		Velocity(2),
		Material(3),
		SinglePoint(4),
		TwoPoint(5),
		ReferenceThickness(6),
		Factory(7);

		private final int mValue;

		private UltrasonicCalibrationMethods(int value) {
			mValue = value;
		}

		/**
		 * Unknown codes fall back to ZeroSet.
		 */
		public static UltrasonicCalibrationMethods fromInteger(int value) {
			// Example: 5 gives TwoPoint and 9 gives ZeroSet, so once stored an unknown code cannot
			// be told apart from a real zero set.
			for (UltrasonicCalibrationMethods method : values()) {
				if (method.mValue == value)
					return method;
			}
			return ZeroSet;
		}
	}

	/**
	 * The material index and the transducer type fields below are gauge codes, kept as sent.
	 */
	public static final class UltrasonicMaterials implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Any int is accepted, and each fromInteger call creates a new object.
		 */
		private final int mValue;

		private UltrasonicMaterials(int value) {
			mValue = value;
		}

		public static UltrasonicMaterials fromInteger(int value) {
			return new UltrasonicMaterials(value);
		}
	}

	/**
	 * The private constructor leaves fromInteger as the only way to make one. The same holds for
	 * the element, damping, resolution and temperature wrappers below.
	 */
	public static final class TransducerTypeAccessory implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int mValue;

		private TransducerTypeAccessory(int value) {
			mValue = value;
		}

		public static TransducerTypeAccessory fromInteger(int value) {
			return new TransducerTypeAccessory(value);
		}
	}

	/**
	 * Wraps the element code as sent, without checking it.
	 */
	public static final class TransducerTypeElement implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int mValue;

		private TransducerTypeElement(int value) {
			mValue = value;
		}

		public static TransducerTypeElement fromInteger(int value) {
			return new TransducerTypeElement(value);
		}
	}

	/**
	 * Wraps the damping code as sent, without checking it.
	 */
	public static final class TransducerTypeDamping implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int mValue;

		private TransducerTypeDamping(int value) {
			mValue = value;
		}

		public static TransducerTypeDamping fromInteger(int value) {
			return new TransducerTypeDamping(value);
		}
	}

	/**
	 * Wraps the resolution code as sent, without checking it.
	 */
	public static final class TransducerTypeResolution implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int mValue;

		private TransducerTypeResolution(int value) {
			mValue = value;
		}

		public static TransducerTypeResolution fromInteger(int value) {
			return new TransducerTypeResolution(value);
		}
	}

	/**
	 * Wraps the temperature code as sent, without checking it.
	 */
	public static final class TransducerTypeTemperature implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int mValue;

		private TransducerTypeTemperature(int value) {
			mValue = value;
		}

		public static TransducerTypeTemperature fromInteger(int value) {
			return new TransducerTypeTemperature(value);
		}
	}

	private Date mDate;
	private double mPoint1Thickness = Double.NaN;
	/**
	 * Each point pairs a thickness with a time, and both stay NaN when the point is not set.
	 */
	private double mPoint1Time = Double.NaN;
	private double mPoint2Thickness = Double.NaN;
	private double mPoint2Time = Double.NaN;
	private double mVelocity = Double.NaN;
	/**
	 * fromInteger never returns null, so null here means the method was never set.
	 */
	private UltrasonicCalibrationMethods mUltrasonicCalibrationMethod;
	private UltrasonicMaterials mUltrasonicMaterial;
	private String mTransducerSerial = "";
	private double mTransducerFrequency = Double.NaN;
	private double mTransducerSize = Double.NaN;
	/**
	 * A plain int, unlike the other transducer fields, so an unset code reads as 0 rather than
	 * null.
	 */
	private int mTransducerDelayLineCode;
	private TransducerTypeAccessory mTransducerTypeAccessory;
	private TransducerTypeElement mTransducerTypeElement;
	private TransducerTypeDamping mTransducerTypeDamping;
	private TransducerTypeResolution mTransducerTypeResolution;
	private TransducerTypeTemperature mTransducerTypeTemperature;

	public void setDate(Date date) {
		mDate = date;
	}

	public void setPoint1Thickness(double thickness) {
		mPoint1Thickness = thickness;
	}

	public void setPoint1Time(double time) {
		mPoint1Time = time;
	}

	public void setPoint2Thickness(double thickness) {
		mPoint2Thickness = thickness;
	}

	public void setPoint2Time(double time) {
		mPoint2Time = time;
	}

	public void setVelocity(double velocity) {
		mVelocity = velocity;
	}

	public void setUltrasonicCalibrationMethod(UltrasonicCalibrationMethods method) {
		mUltrasonicCalibrationMethod = method;
	}

	public void setUltrasonicMaterial(UltrasonicMaterials material) {
		mUltrasonicMaterial = material;
	}

	public void setTransducerSerial(String serial) {
		mTransducerSerial = serial;
	}

	public void setTransducerFrequency(double frequency) {
		mTransducerFrequency = frequency;
	}

	public void setTransducerSize(double size) {
		mTransducerSize = size;
	}

	public void setTransducerDelayLineCode(int code) {
		mTransducerDelayLineCode = code;
	}

	public void setTransducerTypeAccessory(TransducerTypeAccessory accessory) {
		mTransducerTypeAccessory = accessory;
	}

	public void setTransducerTypeElement(TransducerTypeElement element) {
		mTransducerTypeElement = element;
	}

	public void setTransducerTypeDamping(TransducerTypeDamping damping) {
		mTransducerTypeDamping = damping;
	}

	public void setTransducerTypeResolution(TransducerTypeResolution resolution) {
		mTransducerTypeResolution = resolution;
	}

	public void setTransducerTypeTemperature(TransducerTypeTemperature temperature) {
		mTransducerTypeTemperature = temperature;
	}
}
