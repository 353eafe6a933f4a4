/*
 * Carries the per-run state a swipe loader works from: the configuration holding the swipe
 * directory, the day being processed, a position value and the last run time.
 */
package com.brirevan.cougar.asca.loader;

import com.brirevan.cougar.asca.model.Configuration;

import org.joda.time.DateTime;

public class Context {

    private Configuration configuration;

    private DateTime date;

    private long position;

    private DateTime lastRunTime;

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        // Truncates the day to midnight so no time part is stored; a null argument throws
        // NullPointerException.
        date = date.withTime(0,0,0,0);
        this.date = date;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public DateTime getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(DateTime lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

}
