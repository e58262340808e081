/*
 * Registers a ServletContextInitializer bean that sets four init parameters on the servlet context
 * at startup: two Tomcat flags that allow backslashes and encoded slashes, strict servlet
 * compliance turned off, and a multipart flag. The bean is skipped when the context already
 * defines a bean of that type.
 */
package com.example.web.config;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TomcatCompatibilityConfig {
    
    @Bean
    @ConditionalOnMissingBean
    public ServletContextInitializer servletContextInitializer() {
        // The anonymous initializer runs once, when the servlet context starts and before it
        // serves requests.
        return new ServletContextInitializer() {
            @Override
            public void onStartup(ServletContext servletContext) throws ServletException {
                // Tomcat兼容性配置
                servletContext.setInitParameter("org.apache.catalina.connector.CoyoteAdapter.ALLOW_BACKSLASH", "true");
                servletContext.setInitParameter("org.apache.catalina.STRICT_SERVLET_COMPLIANCE", "false");
                servletContext.setInitParameter("org.apache.tomcat.util.buf.UDecoder.ALLOW_ENCODED_SLASH", "true");
                // 启用multipart
                servletContext.setInitParameter("multipart.enabled", "true");
            }
        };
    }
}
