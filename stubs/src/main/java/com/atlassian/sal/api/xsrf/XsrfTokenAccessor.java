// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface XsrfTokenAccessor {
    /** The request's XSRF token; if it has none and create is true, a new one set on the response. */
    String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create);
}
