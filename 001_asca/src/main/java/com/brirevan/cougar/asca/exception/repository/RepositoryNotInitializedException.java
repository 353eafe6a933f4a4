/*
 * Unchecked exception signalling that a repository is not initialized, with or without a message.
 */
package com.brirevan.cougar.asca.exception.repository;

public class RepositoryNotInitializedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RepositoryNotInitializedException() {
		super();
	}

	public RepositoryNotInitializedException(String message) {
		super(message);
	}
}
