/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

import java.sql.Time;
import java.util.Date;

public class Field {
    private final String name;
    private Object value;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueAsString() {
        return value == null ? null : value.toString();
    }

    public Date getValueAsDatetime() {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw new DataException("Field " + name + " is not a date: " + value);
    }

    public java.sql.Date getValueAsDate() {
        Date date = getValueAsDatetime();
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    public Time getValueAsTime() {
        Date date = getValueAsDatetime();
        return date == null ? null : new Time(date.getTime());
    }
}
