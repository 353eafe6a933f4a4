/*
 * Unchecked exception for an incorrect mapping, created with or without a message.
 */
package com.brirevan.cougar.asca.exception.loader;

public class IncorrectMappingException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IncorrectMappingException() {
		super();
	}

	public IncorrectMappingException(String message) {
		super(message);
	}
}
