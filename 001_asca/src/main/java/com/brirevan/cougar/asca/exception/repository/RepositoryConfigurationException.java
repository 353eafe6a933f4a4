/*
 * Unchecked exception for repository configuration problems, built with or without a message.
 */
package com.brirevan.cougar.asca.exception.repository;

public class RepositoryConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RepositoryConfigurationException() {
		super();
	}

	public RepositoryConfigurationException(String message) {
		super(message);
	}

}
