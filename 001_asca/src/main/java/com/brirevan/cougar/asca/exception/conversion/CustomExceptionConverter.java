/*
 * Converts an application exception into a new map holding one error-type message, built by
 * RequestUtils from the exception's message text.
 */
package com.brirevan.cougar.asca.exception.conversion;

import com.brirevan.cougar.asca.exception.BrirevanException;
import com.brirevan.cougar.asca.web.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;

public class CustomExceptionConverter implements Converter<BrirevanException, Map<String, Object>> {
	@Override
	public Map<String, Object> convert(final BrirevanException ex) {
	    
	    // BrirevanException is an interface, so an implementer need not be a Throwable. Such
	    // implementers are rejected.
	    if (!(ex instanceof Throwable)) {
	        throw new IllegalArgumentException("Exception " + ex.getClass() + " must be an instance of " + Throwable.class + ".");
	    }

	    final Throwable e = (Throwable) ex;
		Map<String, Object> map = new HashMap<>();
		// getMessage may return null when the exception was built without a message; RequestUtils
		// receives that value unchanged.
		RequestUtils.addAjaxMessage(map, RequestUtils.MessageType.ERROR, e.getMessage());
		
		return map;
	}
}
