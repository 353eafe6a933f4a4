/*
 * Unchecked exception used when no suitable reader is found, optionally carrying a message.
 */
package com.brirevan.cougar.asca.exception.loader;

public class NoSuitableReaderFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoSuitableReaderFoundException(String message) {
		super(message);
	}

	public NoSuitableReaderFoundException() {
		super();
	}
}
