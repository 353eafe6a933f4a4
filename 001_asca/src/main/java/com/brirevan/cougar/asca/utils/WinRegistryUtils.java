package com.brirevan.cougar.asca.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads the Windows registry through the system's "reg query" command. Where that command is
 * missing, as off Windows, each call throws.
 */
public class WinRegistryUtils {
	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/** Names of the sub keys directly under the path of the hive. */
	public static List<String> subKeysForPath(int hkey, String path) throws IOException {
		String root = (hkey == HKEY_CURRENT_USER ? "HKEY_CURRENT_USER" : "HKEY_LOCAL_MACHINE") + "\\" + path;
		List<String> keys = new ArrayList<String>();
		for (String line : query(root)) {
			if (StringUtils.startsWithIgnoreCase(line, root + "\\")) {
				keys.add(line.substring(root.length() + 1).trim());
			}
		}
		return keys;
	}

	/** The data of the named value under the full key path, or null when it is not there. */
	public static String readRegistry(String location, String key) {
		try {
			for (String line : query(location, "/v", key)) {
				String[] parts = line.trim().split("\\s{2,}|\\t", 3);
				if (parts.length == 3 && parts[0].equalsIgnoreCase(key)) {
					return parts[2];
				}
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	private static List<String> query(String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("reg");
		command.add("query");
		for (String arg : args) {
			command.add(arg);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		return IOUtils.readLines(process.getInputStream(), Charset.defaultCharset());
	}
}
