package com.brirevan.cougar.asca.web.controller;

import com.brirevan.cougar.asca.model.HttpProxy;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields of the login form: application server, login and optional proxy.
 */
public class AuthenticationForm {
    private String url;
    private String user;
    private String password;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;

    /** The proxy of the form, or the given one when the form names no proxy host. */
    public HttpProxy getHttpProxy(HttpProxy defaultProxy) {
        if (StringUtils.isBlank(proxyHost) && defaultProxy != null) {
            return defaultProxy;
        }
        return new HttpProxy(StringUtils.trimToNull(proxyHost), proxyPort, StringUtils.trimToNull(proxyUser), proxyPassword);
    }

    public ApplicationServerUtils.ServerCredentials getServerCredentials() {
        return new ApplicationServerUtils.ServerCredentials(StringUtils.trim(url), user, password);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
