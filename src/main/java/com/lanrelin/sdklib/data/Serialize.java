/*
 * Converts objects to text and back. serialize writes the object with Java serialization into
 * memory and Base64-encodes the bytes; deserialize decodes the text, reads one object and casts it
 * to the requested class. Both wrap every failure in RuntimeException, so callers handle no
 * checked exceptions.
 */
package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.misc.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a Serializable object, such as a calibration info, into header text and back. The text
 * is Base64 of Java serialization.
 */
public class Serialize {
	public static String serialize(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closed before toByteArray, so that the stream's buffered data is flushed into bytes.
			out.close();
		} catch (IOException e) {
			throw new RuntimeException("Unable to serialize " + object.getClass().getSimpleName(), e);
		}
		return Base64.encodeBytes(bytes.toByteArray());
	}

	/**
	 * Throws RuntimeException when the text does not hold an object of the given class.
	 */
	public static <T> T deserialize(String text, Class<T> type) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text)));
			try {
				// type.cast throws ClassCastException for an object of another class, and the
				// catch turns that into RuntimeException.
				return type.cast(in.readObject());
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new RuntimeException("Unable to deserialize " + type.getSimpleName(), e);
		}
	}
}
