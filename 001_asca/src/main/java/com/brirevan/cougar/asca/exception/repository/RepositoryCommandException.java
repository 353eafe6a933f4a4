/*
 * Unchecked exception for a failed repository command, built empty, from a message, or wrapping
 * another exception as its cause.
 */
package com.brirevan.cougar.asca.exception.repository;

public class RepositoryCommandException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RepositoryCommandException() {
		super();
	}

	public RepositoryCommandException(String message) {
		super(message);
	}

	public RepositoryCommandException(Exception e) {
		super(e);
	}

}
