package com.brirevan.cougar.asca.exception.client;

import com.brirevan.cougar.asca.exception.BrirevanException;

/**
 * Base of the exceptions that tell the request of the client was wrong.
 */
public class ClientException extends RuntimeException implements BrirevanException {
	private static final long serialVersionUID = 1L;

	public ClientException() {
		super();
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientException(String message) {
		super(message);
	}

	public ClientException(Throwable cause) {
		super(cause);
	}
}
