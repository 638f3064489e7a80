// Stand-in for the security framework's filter: keeps the request being served in a ThreadLocal
// so that code deeper down can read it through getCurrentRequest().
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil implements Filter {
    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest previous = CURRENT_REQUEST.get();
        CURRENT_REQUEST.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            CURRENT_REQUEST.set(previous);
        }
    }
}
