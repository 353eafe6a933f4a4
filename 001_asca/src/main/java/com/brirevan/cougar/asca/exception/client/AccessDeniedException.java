package com.brirevan.cougar.asca.exception.client;

import com.brirevan.cougar.asca.exception.annotation.ExceptionMetadata;
import com.brirevan.cougar.asca.exception.conversion.CustomExceptionConverter;

import org.springframework.http.HttpStatus;

/**
 * The application server refused the login or the access.
 */
@ExceptionMetadata(converter = CustomExceptionConverter.class, status = HttpStatus.FORBIDDEN)
public class AccessDeniedException extends ClientException {
	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}
}
