/*
 * The label of a batch row: the batch title and how many employees it holds, read from the
 * server's batch entry.
 */
package com.brirevan.cougar.utils.form16signer.model.table;

import java.util.Map;

public class Title {

	private final String title;
	private final Integer employeeCount;

	public Title(Map<String, Object> map) {
		this.title = (String) map.get("title");
		this.employeeCount = (Integer) map.get("employeeCount");
	}

	public String getTitle() {
		return title;
	}

	public Integer getEmployeeCount() {
		return employeeCount;
	}

	@Override
	public String toString() {
		return title + " (" + employeeCount + ")";
	}
}
