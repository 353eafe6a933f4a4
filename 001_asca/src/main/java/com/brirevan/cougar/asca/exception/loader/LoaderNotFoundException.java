/*
 * Unchecked exception carrying a message when no loader is found.
 */
package com.brirevan.cougar.asca.exception.loader;

public class LoaderNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LoaderNotFoundException(String message) {
		super(message);
	}
}
