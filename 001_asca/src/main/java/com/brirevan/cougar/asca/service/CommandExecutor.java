/*
 * Contract for handlers that run map-based command lists and name one supported command string.
 */
package com.brirevan.cougar.asca.service;

import java.util.List;
import java.util.Map;

public interface CommandExecutor {

	void execute(List<Map<String, Object>> commands);

	String getSupportedCommand();
}
