/*
 * Sets a character encoding on each request, and optionally on the response, from the filter's
 * ENCODING and FORCE init parameters before passing the request down the chain. init reads the
 * parameters once, and doFilter only reads the resulting fields.
 */
package com.calsalor.sso.sp.config;

import com.calsalor.sso.util.StringUtils;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 애플리케이션 필터 설정에서 캐릭터셋을 지정할 수 있도록 하기 위한 Filter 객체.
 */
public class ServiceProviderCharsetFilter implements Filter {

    /** Response 까지 Charset 강제 여부. */
    private boolean force = false;

    /** 캐릭터셋. */
    private String encoding = "UTF-8";

    /* @see javax.servlet.Filter#init(javax.servlet.FilterConfig) */
    public void init(FilterConfig filterConfig) throws ServletException {
        // Parameter names are matched ignoring case. A blank ENCODING keeps UTF-8, and a FORCE
        // value other than true or false keeps false, so bad settings fall back to the defaults
        // without any error.
        Enumeration<String> names = filterConfig.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            try {
                if (StringUtils.equalsIgnoreCase("ENCODING", name)) {
                    String e = StringUtils.trim(filterConfig.getInitParameter(name));
                    if (StringUtils.isNotBlank(e)) {
                        this.encoding = e;
                    }
                } else if (StringUtils.equalsIgnoreCase("FORCE", name)) {
                    String f = StringUtils.trim(filterConfig.getInitParameter(name));
                    if (StringUtils.equalsAnyIgnoreCase(f, "true", "false")) {
                        this.force = Boolean.parseBoolean(f);
                    }
                }
            } catch (Exception ignore) {
                // Do Nothing.
            }
        }
    }

    /* @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain) */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Without FORCE, an encoding the client already declared is kept, so a request arriving as
        // EUC-KR stays EUC-KR. With FORCE, both the request and the response encoding are
        // overwritten.
        if (this.encoding != null && (this.force || request.getCharacterEncoding() == null)) {
            request.setCharacterEncoding(this.encoding);
            if (this.force) {
                response.setCharacterEncoding(this.encoding);
            }
        }
        chain.doFilter(request, response);
    }

    /* @see javax.servlet.Filter#destroy() */
    public void destroy() { }
}
