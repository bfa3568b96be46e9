// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The HTTP request and response the current thread serves, or null outside a request. */
public final class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private ServletContextThreadLocal() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    /** Sets this thread's request and response; nulls clear them. */
    public static void set(HttpServletRequest request, HttpServletResponse response) {
        if (request == null) {
            REQUEST.remove();
            RESPONSE.remove();
        } else {
            REQUEST.set(request);
            RESPONSE.set(response);
        }
    }
}
