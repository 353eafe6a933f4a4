/*
 * Jackson ObjectMapper registered as a Spring component, adding Hibernate 5 and Joda-Time support
 * and configured not to fail when serializing beans that have no properties.
 */
package com.brirevan.cougar.asca.jackson;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.springframework.stereotype.Component;

@Component
public class ObjectMapper extends com.fasterxml.jackson.databind.ObjectMapper {
	private static final long serialVersionUID = 1L;

	public ObjectMapper() {
		registerModule(new Hibernate5Module());
		registerModule(new JodaModule());
		configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	}
}
