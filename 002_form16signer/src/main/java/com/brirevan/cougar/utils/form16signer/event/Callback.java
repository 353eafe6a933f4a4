/*
 * Receives the result of a background step or a UI event, such as a finished task, an error or a
 * progress value.
 */
package com.brirevan.cougar.utils.form16signer.event;

public interface Callback<T> {

	void handle(T context);
}
