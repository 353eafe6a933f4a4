/*
 * Sets the record's datetime field from the calendar day of its date field and the hours, minutes
 * and seconds of its time field, with milliseconds set to zero in the default time zone; a null
 * date or time throws a NullPointerException.
 */
package com.brirevan.cougar.asca.loader.mapping;

import com.northconcepts.datapipeline.core.Record;
import com.northconcepts.datapipeline.transform.Transformer;

import java.sql.Date;
import java.sql.Time;

import org.joda.time.DateTime;

public class DateTimeTransformer extends Transformer {
	public boolean transform(Record record) throws Throwable {
		Date date = record.getField(Field.DATE).getValueAsDate();
		Time time = record.getField(Field.TIME).getValueAsTime();
		DateTime dt = new DateTime(date.getTime());
		dt = dt.withTime(time.getHours(), time.getMinutes(), time.getSeconds(), 0);
		record.getField(Field.DATETIME).setValue(dt.toDate());
		return true;
	}
	
}
