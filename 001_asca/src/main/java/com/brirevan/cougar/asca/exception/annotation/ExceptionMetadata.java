/*
 * Annotation read at runtime on exception types, giving an HTTP status, by default 500 Internal
 * Server Error, and a required Converter class with no default.
 */
package com.brirevan.cougar.asca.exception.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExceptionMetadata {
	HttpStatus status() default HttpStatus.INTERNAL_SERVER_ERROR;

	@SuppressWarnings("rawtypes")
	Class<? extends Converter> converter();
}
