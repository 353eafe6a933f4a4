package com.brirevan.cougar.asca.loader.mapping;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One source value of the in/out column and the indicator it stands for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InOutMapping {
	private String key;
	private Integer value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}
}
