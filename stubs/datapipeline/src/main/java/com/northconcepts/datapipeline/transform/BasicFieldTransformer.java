/* Replacement for the DataPipeline library, which no registry serves: only what the agent calls. */
package com.northconcepts.datapipeline.transform;

import com.northconcepts.datapipeline.core.Record;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Parses a text field into a date, time or date-time with a SimpleDateFormat pattern. */
public class BasicFieldTransformer extends Transformer {
    private final String name;
    private String pattern;
    private Class<?> type;

    public BasicFieldTransformer(String name) {
        this.name = name;
    }

    public BasicFieldTransformer stringToDate(String pattern) {
        return parse(pattern, java.sql.Date.class);
    }

    public BasicFieldTransformer stringToTime(String pattern) {
        return parse(pattern, Time.class);
    }

    public BasicFieldTransformer stringToDateTime(String pattern) {
        return parse(pattern, Date.class);
    }

    private BasicFieldTransformer parse(String pattern, Class<?> type) {
        this.pattern = pattern;
        this.type = type;
        return this;
    }

    @Override
    public boolean transform(Record record) throws Exception {
        String text = record.getField(name).getValueAsString();
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        long millis = format.parse(text.trim()).getTime();
        Date value = type == Time.class ? new Time(millis) : type == Date.class ? new Date(millis) : new java.sql.Date(millis);
        record.getField(name).setValue(value);
        return true;
    }
}
