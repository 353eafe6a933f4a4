package com.brirevan.cougar.asca.exception.server;

import com.brirevan.cougar.asca.exception.BrirevanException;

/**
 * Base of the exceptions that tell the server failed.
 */
public class ServerException extends RuntimeException implements BrirevanException {
	private static final long serialVersionUID = 1L;

	public ServerException() {
		super();
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerException(String message) {
		super(message);
	}

	public ServerException(Throwable cause) {
		super(cause);
	}
}
