/*
 * Unchecked error for a fault inside the program, such as a certificate that cannot be read.
 */
package com.brirevan.cougar.utils.form16signer.exception;

public class InternalException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public InternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
