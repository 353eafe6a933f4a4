package com.brirevan.cougar.asca.web;

import com.brirevan.cougar.asca.web.core.navigation.NavType;
import com.brirevan.cougar.asca.web.core.navigation.Navigation;
import com.brirevan.cougar.asca.web.filter.LoginFilter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Values every page needs, and the message keys of AJAX answers.
 */
@Component
public class RequestUtils {
	public static final String PAGE_MESSAGE = "_page-message";
	public static final String SUCCESS = "_success";

	public enum MessageType {
		SUCCESS, ERROR
	}

	@Autowired
	private Navigation navigation;

	public void putPageDefaults(HttpServletRequest request, Map<String, Object> model) {
		model.put("contextPath", request.getContextPath());
		model.put("authenticated", Boolean.TRUE.equals(request.getSession().getAttribute(LoginFilter.AUTHENTICATED_USER)));
		model.put("menu", navigation.getRootNode(NavType.MENU));
	}

	public static void addAjaxMessage(Map<String, Object> map, MessageType type, String message) {
		map.put(PAGE_MESSAGE, message);
		map.put(SUCCESS, type == MessageType.SUCCESS);
	}

	public static boolean isAjaxRequest(HttpServletRequest request) {
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}
}
