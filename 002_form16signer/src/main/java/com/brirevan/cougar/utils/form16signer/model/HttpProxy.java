/*
 * The HTTP proxy kept in the config under proxy-host, proxy-port, proxy-user and proxy-password.
 * The password is stored encrypted; decryptPassword says whether the map holds it that way.
 */
package com.brirevan.cougar.utils.form16signer.model;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

import com.brirevan.cougar.utils.form16signer.misc.EncryptionUtils;

public class HttpProxy {

	private final String host;
	private final int port;
	private final String user;
	private final String password;

	public HttpProxy(Map<String, Object> config, boolean decryptPassword) {
		host = (String) config.get("proxy-host");
		port = NumberUtils.toInt(String.valueOf(config.get("proxy-port")));
		user = (String) config.get("proxy-user");
		String stored = (String) config.get("proxy-password");
		password = decryptPassword ? EncryptionUtils.getInstance().decrypt(stored) : stored;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
