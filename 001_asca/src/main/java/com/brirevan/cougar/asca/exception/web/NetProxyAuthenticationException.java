/*
 * Client exception for proxy authentication failures, annotated so its metadata gives HTTP 407
 * Proxy Authentication Required and CustomExceptionConverter as the converter. Its four
 * constructors pass the message and cause straight to ClientException.
 */
package com.brirevan.cougar.asca.exception.web;

import com.brirevan.cougar.asca.exception.annotation.ExceptionMetadata;
import com.brirevan.cougar.asca.exception.client.ClientException;
import com.brirevan.cougar.asca.exception.conversion.CustomExceptionConverter;

import org.springframework.http.HttpStatus;

@ExceptionMetadata(converter = CustomExceptionConverter.class, status = HttpStatus.PROXY_AUTHENTICATION_REQUIRED)
public class NetProxyAuthenticationException extends ClientException {
	private static final long serialVersionUID = -6175116407718378138L;

	public NetProxyAuthenticationException() {
		super();
	}

	public NetProxyAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetProxyAuthenticationException(String message) {
		super(message);
	}

	public NetProxyAuthenticationException(Throwable cause) {
		super(cause);
	}
}
