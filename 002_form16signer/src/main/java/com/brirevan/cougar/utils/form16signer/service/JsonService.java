/*
 * Wraps one Jackson ObjectMapper with default settings, made per instance, to read JSON into a
 * class or a type reference and to write objects as JSON text for HttpService.
 */
package com.brirevan.cougar.utils.form16signer.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonService {

	private ObjectMapper mapper;

	public JsonService() {
		this.mapper = new ObjectMapper();
	}
	
	public <T> T readValue(String json, Class<T> clazz) throws JsonParseException, JsonMappingException, IOException{
		return mapper.readValue(json, clazz);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T readValue(String json, TypeReference valueTypeRef) throws JsonParseException, JsonMappingException, IOException{
		return (T) mapper.readValue(json, valueTypeRef);
	}

	public String writeValueAsString(Object object) throws JsonProcessingException {
		return mapper.writeValueAsString(object);
	}

}
