/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.core;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
        // Drivers that hand out java.time values (MySQL Connector/J for DATETIME, for one).
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        if (value instanceof LocalTime) {
            return Time.valueOf((LocalTime) value);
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
