// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request the current thread serves, or null outside a request. */
public final class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private ServletContextThreadLocal() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    /** Sets this thread's request; null clears it. */
    public static void set(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }
}
