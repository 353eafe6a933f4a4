package com.brirevan.cougar.asca.exception;

/**
 * A request could not be processed; its message is shown to the user.
 */
public class RequestProcessingException extends java.lang.RuntimeException implements BrirevanException {
	private static final long serialVersionUID = 1L;

	public RequestProcessingException(String message) {
		super(message);
	}

	public RequestProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
