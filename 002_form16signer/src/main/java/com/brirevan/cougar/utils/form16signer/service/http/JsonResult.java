/*
 * The status of an HTTP reply and its JSON body read as a map; the body is null when the reply
 * had none.
 */
package com.brirevan.cougar.utils.form16signer.service.http;

import java.util.Map;

public class JsonResult<T> {

	private int status;
	private Map<String, T> response;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Map<String, T> getResponse() {
		return response;
	}

	public void setResponse(Map<String, T> response) {
		this.response = response;
	}
}
