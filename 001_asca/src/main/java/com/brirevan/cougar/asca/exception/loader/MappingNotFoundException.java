/*
 * Unchecked exception for a mapping that cannot be found, with or without a message.
 */
package com.brirevan.cougar.asca.exception.loader;

public class MappingNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MappingNotFoundException(String message) {
		super(message);
	}

	public MappingNotFoundException() {
		super();
	}
}
