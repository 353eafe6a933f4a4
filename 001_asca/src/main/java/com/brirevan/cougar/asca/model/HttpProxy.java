package com.brirevan.cougar.asca.model;

import java.io.Serializable;

/**
 * Proxy for calls to the application server; a blank host means a direct connection.
 */
public class HttpProxy implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	private int port;
	private String user;
	private String password;

	public HttpProxy(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public HttpProxy(Configuration configuration) {
		this(configuration.getProxyHost(), configuration.getProxyPort(), configuration.getProxyUser(), configuration.getProxyPassword());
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
