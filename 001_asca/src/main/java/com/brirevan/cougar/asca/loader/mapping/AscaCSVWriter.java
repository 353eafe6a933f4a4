/*
 * Writes records as CSV lines with no header row and drops the first records up to the position
 * taken from the Context. write counts every incoming record, passes the rest to the CSVWriter
 * superclass and bumps the shared Result count. assembleLine turns a record that has a datetime
 * field into four columns: ISO datetime, employee number, installation name joined with door name,
 * and in/out indicator. Before formatting it can save the record as a Swipe through the
 * AscaManager, which also stores the swipe date in the Result.
 */
package com.brirevan.cougar.asca.loader.mapping;

import com.brirevan.cougar.asca.loader.Context;
import com.brirevan.cougar.asca.loader.Result;
import com.brirevan.cougar.asca.model.Swipe;
import com.brirevan.cougar.asca.service.AscaManager;
import com.northconcepts.datapipeline.core.DataException;
import com.northconcepts.datapipeline.core.Record;
import com.northconcepts.datapipeline.csv.CSVWriter;

import java.io.Writer;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Custom CSV writer that overrides the methods to limit the records
 * only to entries after last processed entry and to exclude the
 * header from the output
 *
 *
 */
public class AscaCSVWriter extends CSVWriter {
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	protected char fieldSeparator = ',';
	
	protected char quoteChar = '"';
	
	/**
	 * Field initializers run in order, so the array holds the quote and comma set just above plus
	 * CR and LF; assigning quoteChar or fieldSeparator later does not change it.
	 */
	protected final char[] SPECIAL_CHARS = {
			quoteChar, fieldSeparator, '\n', '\r' };
	
	/**
	 * skipCount is how many leading records to drop; current counts every record passed to write,
	 * skipped or not.
	 */
	protected long skipCount = 0L;
	
	protected long current = 0L;

	/**
	 * Shared with the caller, which reads the written-record count and the last swipe date from
	 * it.
	 */
	protected Result result;
	
	protected AscaManager ascaManager;
	
	public AscaCSVWriter(AscaManager ascaManager, Writer writer, Context context, Result result) {
		super(writer);
		this.setFieldNamesInFirstRow(false);
		this.result = result;
		// The position is read once, so changing the Context later has no effect on this writer.
		skipCount = context.getPosition();
		this.ascaManager = ascaManager;
	}
	
	protected void assembleLine(
			Record record, StringBuilder lineBuffer) throws Throwable {
	   // The two-argument form always saves a swipe as well as formatting the line.
	   assembleLine(record, lineBuffer, true);
	}

	protected void assembleLine(
			Record record, StringBuilder lineBuffer, boolean logSwipe) throws Throwable {

    // A record with no fields or no datetime field leaves lineBuffer untouched and saves no swipe.
    if (record.getFieldCount() > 0 && record.containsField("datetime")) {
    	
    	// Log swipe
    	 if (logSwipe) {
    		 // Saving runs before any formatting, so the swipe is kept even if building the line
    		 // throws afterwards.
    		 logSwipe(record);
    	 }
    	
  		// Date & Time: ISO Datetime
    	addField(getValueAsISODate(record, "datetime"), lineBuffer);
    	lineBuffer.append(fieldSeparator);
    	
        // Employee NO. : string
    	addField(getValueAsString(record, "employeeno"), lineBuffer);
		lineBuffer.append(fieldSeparator);

		// Installation & Door No.
		String doorName = getValueAsString(record, "doorname");
		String location = ascaManager.getConfiguration().getMappingInfo().getInstallationName();
		// With installation "Plant A" and door "Gate 3" this gives "Plant A - Gate 3"; a blank
		// door name gives just "Plant A".
		String doorNameWithLocation = StringUtils.isBlank(doorName) ? location :  location + " - " + doorName;
		addField(doorNameWithLocation, lineBuffer);
		lineBuffer.append(fieldSeparator);

	    
        // IN/OUT indicator
		addField(getValueAsString(record, "asca-inout-indicator"), lineBuffer);
	
		log.trace("writing line: " + lineBuffer.toString());
	}
	
    }
	
	/**
	 * Save failures are only logged at debug so the line is still written, but createSwipe runs
	 * outside the try and its exceptions propagate.
	 */
	private void logSwipe(Record record) {
		Swipe swipe = createSwipe(record);
		try {
			ascaManager.save(swipe);
		} catch (Exception e) {
			// ignore if it could not be saved
			log.debug("Unable to save swipe: "+swipe);
		}
		
	}

	/**
	 * datetime, employeeno and asca-inout-indicator are read without existence checks and must be
	 * present. Each call overwrites the Result's last swipe date, so it ends up holding the date
	 * of the last record processed.
	 */
	protected Swipe createSwipe(Record record) {
		Swipe swipe = new Swipe();
		Date swipeDate = record.getField("datetime").getValueAsDatetime();
		result.setLastSwipeDate(swipeDate);
		swipe.setSwipeDate(swipeDate);
		swipe.setEmployeeId(record.getField("employeeno").getValueAsString());
		swipe.setInOutIndicator(record.getField("asca-inout-indicator").getValueAsString());
		if (record.containsField("doorname")) swipe.setDoorName(record.getField("doorname").getValueAsString());
		if (record.containsField("employeename")) swipe.setEmployeeName(record.getField("employeename").getValueAsString());
		if (record.containsField("accessid")) swipe.setEmployeeName(record.getField("accessid").getValueAsString());
		// Runs only after every setter, so whatever it reads is already filled in.
		swipe.calcMD5();
		return swipe;
	}

	private String getValueAsISODate(Record record, String name) {
		// Joda renders the instant in the default time zone as yyyy-MM-dd'T'HH:mm:ss.SSS plus the
		// zone offset.
		DateTime dt = new DateTime(record.getField(name).getValueAsDatetime());
		DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
		return fmt.print(dt);
	}
	
	private String getValueAsString(Record record, String name) {
		return record.containsField(name) ? record.getField(name).getValueAsString() : "";
	}

	private void addField(
			String value,
			StringBuilder lineBuffer) {

		// Null appends nothing, the same as an empty string.
		if (value == null) {
			return;
		}

		int length = value.length();
		// Quotes a non-empty value that holds a quote, comma, CR or LF, or that starts or ends
		// with whitespace: "a,b" and " a" are quoted, "ab" is not.
		if ((length > 0)
				&& (contains(value, SPECIAL_CHARS)
						|| charIsWhitespace(value, 0) || charIsWhitespace(
						value, length - 1))) {

			lineBuffer
					.append(quoteChar).append(escape(value)).append(quoteChar);
		} else {

			lineBuffer.append(value);
		}
	}

	/**
	 * Doubles each quote so ab"c becomes ab""c; a value with no quote is returned as the same
	 * String.
	 */
	private String escape(
			String s) {

		int index = s.indexOf(quoteChar);
		if (index < 0) {
			return s;
		} 

		StringBuilder buffer = new StringBuilder(s.length() + 32);
		buffer.append(s.substring(0, index));

		buffer.append(quoteChar).append(quoteChar);

		// The scan starts after the first quote, which is already written doubled above.
		for (int i = index + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == quoteChar) {
				// escape

				buffer.append(quoteChar).append(quoteChar);
			} else {
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	private boolean contains(
			String s,
			char[] c) {

		for (int i = 0; i < c.length; i++) {
			if (s.indexOf(c[i]) >= 0) {
				return true;
			}
		}

		return false;
	}

	private boolean charIsWhitespace(
			String s,
			int index) {

		// Callers pass only 0 or length - 1 of a non-empty value, so the index is always in range.
		return Character.isWhitespace(s.charAt(index));
	}

	@Override
	public void write(Record record) throws DataException {
		// The comparison uses the value before the increment: with skipCount 3, the first three
		// records are skipped and the fourth is written. The log shows the count after the
		// increment, so "1 of 3" for the first.
		if (current ++ < skipCount) {
			log.trace("Skipping record {}", current + " of " + skipCount);
			return;
		}
		super.write(record);
		// The count rises only after the superclass write returns, so a record whose write throws
		// is not counted.
		result.incrementCount();
	}
}
