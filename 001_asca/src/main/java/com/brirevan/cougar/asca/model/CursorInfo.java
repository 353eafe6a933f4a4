/*
 * Records the progress of one data source: a numeric position and a value, the last record, run,
 * swipe and sync dates with their counts, any sync error, and whether the scheduler should run.
 * Dates go to and from JSON as strings in a fixed pattern and zone. The ISO and status getters are
 * marked JsonIgnore, so they are computed rather than stored. Position and record each have a
 * fluent setter that returns this, as well as a plain setter.
 */
package com.brirevan.cougar.asca.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CursorInfo {

    private int id;
    private String source;
    private Long position;
    private String value;
    private String record;
    
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSSZ", timezone="IST")
    private Date runDate;
    
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSSZ", timezone="IST")
    private Date lastSwipeDate;
    
    private Integer lastSwipeCount;
    
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSSZ", timezone="IST")
    private Date lastSyncDate;
    
    private Integer lastSyncCount;
    
    private String syncError;

    /**
     * Defaults to true, so a cursor read from JSON without this property still runs the scheduler.
     */
    private Boolean runScheduler = true;
    
    /**
     * A fresh cursor starts at position 0 with an empty value, so isUpdated and toString see a
     * number rather than a null position.
     */
    public CursorInfo() {
        position = 0L;
        value = "";

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Long getPosition() {
        return position;
    }

    public CursorInfo position(Long pos) {
        this.position = pos;
        return this;
    }

    public String getRecord() {
        return record;
    }

    public CursorInfo record(String record) {
        this.record = record;
        return this;
    }

    public boolean isUpdated(CursorInfo cursor) {
        // Compares only the position. Objects.equals treats two nulls as equal, and a change in
        // value or dates alone does not count as an update.
        return !Objects.equals(this.getPosition(), cursor.getPosition());
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
    	// Without a run date, the current day at midnight is used, so the output always carries a
    	// yyyyMMdd date.
    	DateTime dt = this.runDate != null? new DateTime(this.runDate) : DateTime.now().withTime(0, 0, 0, 0);
    	String date = DateTimeFormat.forPattern("yyyyMMdd").print(dt);
        return "src: " + source + ", position: " + position + ", run date: " + date;
    }

	public void setPosition(Long position) {
		this.position = position;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setRunDate(Date runDate) {
		this.runDate = runDate;
	}

	public Date getRunDate() {
		return runDate;
	}

    public Date getLastSwipeDate() {
        return lastSwipeDate;
    }

    public void setLastSwipeDate(Date lastSwipeDate) {
        this.lastSwipeDate = lastSwipeDate;
    }
	
	public Integer getLastSwipeCount() {
	    return lastSwipeCount;
	}
	
	public void setLastSwipeCount(Integer lastSwipeCount) {
	    this.lastSwipeCount = lastSwipeCount;
	}
	
	public Integer getLastSyncCount() {
	    return lastSyncCount;
	}
	
	public void setLastSyncCount(Integer lastSyncCount) {
	    this.lastSyncCount = lastSyncCount;
	}
	
    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }
    
    public Date getLastSyncDate() {
        return lastSyncDate;
    }
    
    @JsonIgnore
    public String getISOLastSwipeDate() {
    	// Joda treats a null Date as the current instant, so with no last swipe this returns the
    	// present time instead of failing.
    	DateTime dt = new DateTime(lastSwipeDate);
    	DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
    	return fmt.print(dt);
    }

    @JsonIgnore
    public String getISOLastSyncDate() {
        // As with the swipe date, a null sync date prints as the present time.
        DateTime dt = new DateTime(lastSyncDate);
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        return fmt.print(dt);
    }

    /**
     * @return true if swipe is updated within 10 minutes
     */
    @JsonIgnore
    public boolean isSwipeOK() {
    	// True only while now is strictly before lastSwipeDate plus ten minutes, so a swipe eleven
    	// minutes old gives false. A null lastSwipeDate counts as now and gives true.
    	DateTime dt = DateTime.now();
    	DateTime swipe = new DateTime(lastSwipeDate).plusMinutes(10);
    	return swipe.isAfter(dt);
    }

    @JsonIgnore
    public boolean isSyncOK() {
        // Null and empty error text both count as OK.
        return StringUtils.isEmpty(syncError);
    }

    public String getSyncError() {
        return syncError;
    }

    public void setSyncError(String syncError) {
        this.syncError = syncError;
    }

	public Boolean getRunScheduler() {
		return runScheduler;
	}

	public void setRunScheduler(Boolean runScheduler) {
		this.runScheduler = runScheduler;
	}
	

}
