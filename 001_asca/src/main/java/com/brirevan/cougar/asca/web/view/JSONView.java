package com.brirevan.cougar.asca.web.view;

import com.brirevan.cougar.asca.jackson.JacksonUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Renders its map as a JSON response.
 */
public class JSONView implements View {
    private final Map<String, ?> data;

    public JSONView(Map<String, ?> data) {
        this.data = data;
    }

    @Override
    public String getContentType() {
        return "application/json;charset=UTF-8";
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType(getContentType());
        JacksonUtils.getInstance().writeValue(data, response.getWriter());
    }
}
