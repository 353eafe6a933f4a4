/*
 * Unchecked error of the signer. It carries a message meant for the user, shown in error dialogs,
 * beside the technical message that is logged. A failure that came from the network or the
 * server may be tried again; one raised only to tell the user something may not.
 */
package com.brirevan.cougar.utils.form16signer.exception;

public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String userMessage;

	public ApplicationException(Throwable cause) {
		this(cause.getMessage(), userMessageOf(cause), cause);
	}

	public ApplicationException(String message) {
		this(message, message, null);
	}

	public ApplicationException(String message, String userMessage) {
		this(message, userMessage, null);
	}

	public ApplicationException(String message, Throwable cause) {
		this(message, message, cause);
	}

	public ApplicationException(String message, String userMessage, Throwable cause) {
		super(message, cause);
		this.userMessage = userMessage;
	}

	/**
	 * A wrapped ApplicationException keeps the message its origin meant for the user.
	 */
	private static String userMessageOf(Throwable cause) {
		return cause instanceof ApplicationException ? ((ApplicationException) cause).getUserMessage()
				: "Unknown error occurred while processing the request, kindly contact the support team for assistance.";
	}

	public String getUserMessage() {
		return userMessage;
	}

	/**
	 * True when the failure, or one of its causes, came from input or output, as a dropped
	 * connection or a failed transfer does.
	 */
	public boolean isRetryable() {
		for (Throwable t = getCause(); t != null; t = t.getCause()) {
			if (t instanceof java.io.IOException) {
				return true;
			}
		}
		return false;
	}
}
