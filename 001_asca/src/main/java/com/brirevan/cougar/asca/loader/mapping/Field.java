/*
 * Holds the record field names shared by the writer and transformers, plus typed Field descriptors
 * for nine of them, registered by name in the static fields map. INOUTINDICATOR, EMPLOYEENAME and
 * IGNORE are name constants only and have no entry in the map. The descriptors and the map are
 * declared above the static block, so they already exist when it fills the map.
 */
package com.brirevan.cougar.asca.loader.mapping;

import com.northconcepts.datapipeline.core.FieldType;

import java.util.HashMap;
import java.util.Map;

public class Field {
	public static final String INOUT = "inout";
	public static final String DOORNAME = "doorname";
	public static final String READERID = "readerid";
	public static final String ACCESSID = "accessid";
	public static final String EMPLOYEENO = "employeeno";
	public static final String EMPLOYEENAME = "employeename";
	public static final String SERIAL = "serial";
	public static final String DATETIME = "datetime";
	public static final String TIME = "time";
	public static final String DATE = "date";
	public static final String INOUTINDICATOR = "asca-inout-indicator";
	public static final String IGNORE = "ignore";

	private String name;
	private FieldType fieldType;
	
	public static Field DateField = new Field(DATE, FieldType.DATE);
	public static Field TimeField = new Field(TIME, FieldType.TIME);
	public static Field DateTimeField = new Field(DATETIME, FieldType.DATETIME);
	public static Field SerialField = new Field(SERIAL, FieldType.STRING);
	public static Field EmployeeNoField = new Field(EMPLOYEENO, FieldType.STRING);
	public static Field AccessIdField = new Field(ACCESSID, FieldType.STRING);
	public static Field ReaderIdField = new Field(READERID, FieldType.STRING);
	public static Field DoorNoField = new Field(DOORNAME, FieldType.STRING);
	public static Field InOutField = new Field(INOUT, FieldType.STRING);
	/**
	 * The map is public and mutable; any code can add or replace entries, and the last put for a
	 * name wins.
	 */
	public static Map<String, Field> fields = new HashMap<String, Field>();
	
	
	
	static {
		fields.put(DateField.getName(), DateField);
		fields.put(TimeField.getName(), TimeField);
		fields.put(DateTimeField.getName(), DateTimeField);
		fields.put(SerialField.getName(), SerialField);
		fields.put(EmployeeNoField.getName(), EmployeeNoField);
		fields.put(AccessIdField.getName(), AccessIdField);
		fields.put(ReaderIdField.getName(), ReaderIdField);
		fields.put(DoorNoField.getName(), DoorNoField);
		fields.put(InOutField.getName(), InOutField);
	}

	public Field(String name, FieldType fieldType) {
		super();
		this.name = name;
		this.fieldType = fieldType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Renaming a descriptor leaves it filed in the map under its old name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}
	
}
