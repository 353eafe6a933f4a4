package com.brirevan.cougar.asca.web.core;

import com.brirevan.cougar.asca.exception.BrirevanException;
import com.brirevan.cougar.asca.exception.annotation.ExceptionMetadata;
import com.brirevan.cougar.asca.exception.conversion.CustomExceptionConverter;
import com.brirevan.cougar.asca.web.RequestUtils;
import com.brirevan.cougar.asca.web.view.JSONView;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

/**
 * Answers an AJAX request that failed with a JSON message, using the converter and status of the
 * exception's ExceptionMetadata; other requests get the mapped error page.
 */
public class ExceptionResolver extends SimpleMappingExceptionResolver {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        logger.error("Request to {} failed", request.getRequestURI(), ex);
        if (!RequestUtils.isAjaxRequest(request)) {
            return super.doResolveException(request, response, handler, ex);
        }
        ExceptionMetadata metadata = ex.getClass().getAnnotation(ExceptionMetadata.class);
        HttpStatus status = metadata == null ? HttpStatus.INTERNAL_SERVER_ERROR : metadata.status();
        Map<String, Object> map;
        if (metadata != null) {
            Converter converter = BeanUtils.instantiateClass(metadata.converter());
            map = (Map<String, Object>) converter.convert(ex);
        } else if (ex instanceof BrirevanException) {
            map = new CustomExceptionConverter().convert((BrirevanException) ex);
        } else {
            map = new HashMap<String, Object>();
            RequestUtils.addAjaxMessage(map, RequestUtils.MessageType.ERROR, ex.toString());
        }
        response.setStatus(status.value());
        return new ModelAndView(new JSONView(map));
    }
}
