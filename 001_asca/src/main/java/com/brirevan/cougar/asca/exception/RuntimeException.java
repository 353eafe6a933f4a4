package com.brirevan.cougar.asca.exception;

/**
 * Unchecked wrapper for a checked exception of this application.
 */
public class RuntimeException extends java.lang.RuntimeException implements BrirevanException {
	private static final long serialVersionUID = 1L;

	public RuntimeException(Throwable cause) {
		super(cause);
	}
}
