// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenValidator {
    /** The name of the form parameter that carries the token. */
    String getXsrfParameterName();

    /** Whether the form parameter holds the request's token. */
    boolean validateFormEncodedToken(HttpServletRequest request);
}
