/*
 * One progress report: a message (null when only the value changed) and a percentage.
 */
package com.brirevan.cougar.utils.form16signer.misc;

public class ProgressResult {

	private final String message;
	private final float value;

	public ProgressResult(String message, float value) {
		this.message = message;
		this.value = value;
	}

	public String getMessage() {
		return message;
	}

	public float getValue() {
		return value;
	}
}
