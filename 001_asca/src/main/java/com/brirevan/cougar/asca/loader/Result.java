package com.brirevan.cougar.asca.loader;

import java.util.Date;

/**
 * Outcome of one loader run: its state, the number of swipes written and the date of the last
 * one.
 */
public class Result {

	public enum State {
		NONE, UNSUPPORTED, NOTCONFIGURED, NOSOURCE, LOADED
	}

	private State state;
	private int count;
	private Date lastSwipeDate;

	public Result(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public int getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}

	public Date getLastSwipeDate() {
		return lastSwipeDate;
	}

	public void setLastSwipeDate(Date lastSwipeDate) {
		this.lastSwipeDate = lastSwipeDate;
	}
}
