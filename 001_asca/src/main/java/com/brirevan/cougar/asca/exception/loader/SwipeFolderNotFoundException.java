/*
 * Unchecked exception for a swipe folder that is not found, with an optional message.
 */
package com.brirevan.cougar.asca.exception.loader;

public class SwipeFolderNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SwipeFolderNotFoundException() {
		super();
	}
	
	public SwipeFolderNotFoundException(String message) {
		super(message);
	}

}
