/*
 * The password a signed Form 16 file is encrypted with, as the server hands it out per file.
 */
package com.brirevan.cougar.utils.form16signer.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilePassword {

	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
