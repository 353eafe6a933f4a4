/*
 * Handles login and logout against the remote application server. A login POST stores the
 * submitted proxy and credentials in the session and checks them with ApplicationServerUtils
 * against the configuration's authorization id. On success it marks the session authenticated,
 * provisions the local configuration with the server if needed, copies proxy settings into it and
 * saves it. Logout only clears the authenticated flag that LoginFilter checks.
 */
package com.brirevan.cougar.asca.web.controller;

import com.brirevan.cougar.asca.exception.client.AccessDeniedException;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.model.HttpProxy;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.utils.ApplicationServerUtils;
import com.brirevan.cougar.asca.web.RequestUtils;
import com.brirevan.cougar.asca.web.filter.LoginFilter;
import com.brirevan.cougar.asca.web.view.Redirect;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles login and logout requests.
 */
@Controller
public class LoginController {
    private Logger logger = LoggerFactory.getLogger(LoginController.class);

    @Autowired
    private RequestUtils requestUtils;
    @Autowired
    private ApplicationServerUtils applicationServerUtils;
    @Autowired
    private AscaManager ascaManager;

    @RequestMapping(value = "/login", method = RequestMethod.GET)
    public String view(HttpServletRequest request, ModelMap model) {
        logger.trace("login");
        Configuration config = ascaManager.getConfiguration();
        requestUtils.putPageDefaults(request, model);
        model.put("config", config);
        // The version comes from the "application.version" system property and is null when that
        // property is not set.
        model.put("astraVersion", System.getProperty("application.version"));
        return "login";
    }

    @RequestMapping(value = "/login", method = RequestMethod.POST)
    @ResponseBody
    public Object login(HttpServletRequest request, @ModelAttribute AuthenticationForm form) throws Exception {
        logger.trace("login to account [{}] with username [{}].", form.getUrl(), form.getUser());
        HttpProxy httpProxy = form.getHttpProxy(null);
        ApplicationServerUtils.ServerCredentials credentials = form.getServerCredentials();
        HttpSession session = request.getSession();
        // Proxy and credentials are stored before authentication, so they stay in the session even
        // when the login fails. The loader setup pages read these same attribute names.
        session.setAttribute("HttpProxy", httpProxy);
        session.setAttribute("ServerCredentials", credentials);

        Configuration config = ascaManager.getConfiguration();

        // When no configuration exists, null is passed as the authorization id.
        if (applicationServerUtils.isAuthenticUser(credentials, httpProxy, config == null ? null : config.getAuthorizationId())) {
            // changeSessionId gives the session a new id while keeping its attributes, including
            // the proxy and credentials just stored. The authenticated flag is then set on that
            // session.
            request.changeSessionId();
            request.getSession().setAttribute(LoginFilter.AUTHENTICATED_USER, Boolean.TRUE);

            config.setCustomerUrl(form.getUrl());
            // Provisioning runs in order: first try to load an existing configuration from the
            // server, and only if that is still not provisioned, fill in a blank customer URL and
            // provision.
            if (!config.isProvisioned()) {
                config = ascaManager.loadExistingConfiguration(config, httpProxy, credentials);
                if (!config.isProvisioned()) {
                    if (StringUtils.isBlank(config.getCustomerUrl())) {
                        config.setCustomerUrl(form.getUrl());
                    }
                    ascaManager.provision(config, httpProxy, credentials);
                }
            }

            // Host and port are copied only when a host was given, and user and password only when
            // a user was given; otherwise earlier saved proxy values stay.
            if (StringUtils.isNotBlank(httpProxy.getHost())) {
                config.setProxyHost(httpProxy.getHost());
                config.setProxyPort(httpProxy.getPort());
                if (StringUtils.isNotBlank(httpProxy.getUser())) {
                    config.setProxyUser(httpProxy.getUser());
                    config.setProxyPassword(httpProxy.getPassword());
                }
            }
            // The configuration is saved on every successful login, even when it was already
            // provisioned.
            ascaManager.save(config);
            return new Redirect("/home");
        }
        // Every failed authentication ends here, after the session attributes have already been
        // set.
        throw new AccessDeniedException("Unable to access the specified resource...");
    }

    @RequestMapping("/logout")
    @ResponseBody
    public Object logout(HttpServletRequest request, HttpServletResponse response, @ModelAttribute AuthenticationForm form) throws ServletException, IOException {
        // Only the authenticated flag is removed; the session, credentials and proxy attributes
        // remain.
        request.getSession().removeAttribute(LoginFilter.AUTHENTICATED_USER);
        // A plain request gets an HTTP redirect and a null body. An AJAX request gets a Redirect
        // object as its response body for the script to follow.
        if (!RequestUtils.isAjaxRequest(request)) {
            response.sendRedirect("/login");
            return null;
        }
        return new Redirect("/login");
    }

}
