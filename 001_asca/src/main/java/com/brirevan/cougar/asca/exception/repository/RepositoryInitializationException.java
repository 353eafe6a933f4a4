/*
 * Unchecked exception for repository initialization failures, built empty, with a message, or
 * wrapping a cause exception.
 */
package com.brirevan.cougar.asca.exception.repository;

public class RepositoryInitializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RepositoryInitializationException() {
		super();
	}

	public RepositoryInitializationException(String message) {
		super(message);
	}

	public RepositoryInitializationException(Exception e) {
		super(e);
	}
}
