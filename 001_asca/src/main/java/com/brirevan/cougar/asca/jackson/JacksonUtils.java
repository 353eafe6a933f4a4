/*
 * Spring component that exposes the package's own ObjectMapper to code not managed by Spring,
 * through a static instance set in the constructor.
 */
package com.brirevan.cougar.asca.jackson;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JacksonUtils {

	private static JacksonUtils me = null;

	@Autowired
	private ObjectMapper mapper;
	
	public JacksonUtils() {
		// getInstance returns null until Spring constructs this bean, and mapper is injected only
		// after construction, so callers must wait until injection is done.
		me = this;
	}
	
	public static JacksonUtils getInstance() {
		return me;
	}

	public void writeValue(final Object value, final Writer writer) throws IOException {
		mapper.writeValue(writer, value);
	}

	public <T> T readValue(final Reader reader, final Class<T> requiredType) throws IOException {
		return mapper.readValue(reader, requiredType);
	}
	
	public String asString(final Object entity) throws IOException {
		final StringWriter sw = new StringWriter();
		writeValue(entity, sw);
		
		return sw.toString();
	}
}
