/*
 * A dotted version number such as 1.2.10, compared part by part as numbers; a missing or
 * non-numeric part counts as 0.
 */
package com.brirevan.cougar.utils.form16signer.model;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Version {

	private final String version;

	public Version(String version) {
		this.version = version;
	}

	public String get() {
		return version;
	}

	/**
	 * Taken as the minimum version: true when current is below it, so current is not allowed to
	 * run any more.
	 */
	public boolean allowed(Version current) {
		String[] min = StringUtils.split(version, '.');
		String[] cur = StringUtils.split(current.get(), '.');
		for (int i = 0; i < Math.max(min.length, cur.length); i++) {
			int m = i < min.length ? NumberUtils.toInt(min[i]) : 0;
			int c = i < cur.length ? NumberUtils.toInt(cur[i]) : 0;
			if (m != c) {
				return c < m;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return version;
	}
}
