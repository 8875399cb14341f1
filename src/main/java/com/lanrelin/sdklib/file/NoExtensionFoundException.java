/*
 * Checked exception with a fixed message; only code in this package can construct it.
 */
package com.lanrelin.sdklib.file;

public class NoExtensionFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	NoExtensionFoundException() {
		super("No BatchFile class found for extension");
	}
}
