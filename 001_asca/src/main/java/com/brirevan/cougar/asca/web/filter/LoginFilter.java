/*
 * Lets an HTTP request continue down the chain only when its URI is exactly "/login", starts with
 * "/resources/", or its session holds Boolean.TRUE under the authenticated-user key. Other HTTP
 * requests are redirected to "/login", and non-HTTP requests are forwarded there.
 */
package com.brirevan.cougar.asca.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The Class LoginFilter.
 */
@Component("LoginFilter")
public class LoginFilter implements Filter {

	/**
	 * Session attribute key; only the value Boolean.TRUE counts as logged in, so a string "true"
	 * still redirects.
	 */
	public static final String AUTHENTICATED_USER = "__asca_authenticated_user";
	/** The logger. */
	private static Logger						logger	= LoggerFactory.getLogger(LoginFilter.class);

	/** The filter config. */
	private FilterConfig						filterConfig;

	@Override
	public void init(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		if (req instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) req;
			String requestURI = request.getRequestURI();
			logger.trace("Inside login filter for resource [{}]", requestURI);
			// The URI match is exact, so "/login/" is redirected; getSession() creates a session
			// when none exists.
			if (!StringUtils.equals("/login", requestURI) && !StringUtils.startsWith(requestURI, "/resources/")
					&& !Boolean.TRUE.equals(request.getSession().getAttribute(AUTHENTICATED_USER))) {
				logger.debug("Redirecting to login-page.");
				((HttpServletResponse) response).sendRedirect("/login");
			} else {
				chain.doFilter(req, response);
			}
		} else {
			logger.trace("Inside login filter...");

			// Non-HTTP requests never reach the rest of the chain.
			req.getRequestDispatcher("/login").forward(req, response);
		}
	}

	@Override
	public void destroy() {
		this.filterConfig = null;
	}

}
