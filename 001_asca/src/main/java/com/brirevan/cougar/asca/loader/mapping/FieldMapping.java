package com.brirevan.cougar.asca.loader.mapping;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Maps one source column to a swipe field (see Field); "ignore" drops the column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldMapping {
	public static final FieldMapping IGNORE_MAPPING = new FieldMapping();

	static {
		IGNORE_MAPPING.setDestination(Field.IGNORE);
	}

	private String source;
	private String destination;
	private String format;
	private List<InOutMapping> inoutFormat;
	private int width;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<InOutMapping> getInoutFormat() {
		return inoutFormat;
	}

	public void setInoutFormat(List<InOutMapping> inoutFormat) {
		this.inoutFormat = inoutFormat;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
