/*
 * Spring MVC view setup: FreeMarker templates, a catch-all exception mapping to an error view with
 * status 500, and multipart upload parsing.
 */
package com.brirevan.cougar.asca.config;

import com.brirevan.cougar.asca.web.core.ExceptionResolver;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

@Configuration
public class MvcConfig {

    @Bean
    public FreeMarkerConfigurer freeMarkerConfigurer() {
        FreeMarkerConfigurer fmc = new FreeMarkerConfigurer();
        // The path is resolved against the web application root, the webapp directory that Jetty
        // serves.
        fmc.setTemplateLoaderPath("/WEB-INF/templates/");
        return fmc;
    }

    @Bean
    public FreeMarkerViewResolver freeMarkerViewResolver() {
        FreeMarkerViewResolver fvr = new FreeMarkerViewResolver();
        // With caching off, templates are read again for each view, so edits show without a
        // restart.
        fvr.setCache(false);
        fvr.setPrefix("");
        fvr.setSuffix(".ftl");
        // Exposes the Spring RequestContext to each template as rc.
        fvr.setRequestContextAttribute("rc");
        return fvr;
    }

    @Bean
    public SimpleMappingExceptionResolver SimpleMappingExceptionResolver() {
        SimpleMappingExceptionResolver resolver = new ExceptionResolver();

        Properties mappings = new Properties();
        // Mapping by java.lang.Exception also matches all its subclasses, so any exception
        // reaching the resolver renders exception/exception.
        mappings.put("java.lang.Exception", "exception/exception");
        resolver.setExceptionMappings(mappings);

        Properties statusCodes = new Properties();
        // Status codes are keyed by view name, so that view is returned with HTTP 500.
        statusCodes.put("exception/exception", "500");
        resolver.setStatusCodes(statusCodes);

        return resolver;
    }

    /**
     * DispatcherServlet looks up the multipart resolver by this exact bean name.
     */
    @Bean(name = "multipartResolver")
    public MultipartResolver multipartResolver(){
        return new CommonsMultipartResolver();
    }


}
