/*
 * Checked exception for scale failures, such as invalid PLU fields or a nonzero reply code.
 */
package ru.garveza.Devices;

public class ScalesException extends Exception {

	public ScalesException(String message) {
		super(message);
	}

    public ScalesException(String message, Throwable ex) {
        super(message, ex);
    }
}
