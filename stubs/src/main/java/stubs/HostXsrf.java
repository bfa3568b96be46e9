// Stand-in for the host program: XSRF tokens. A request's token is kept in a cookie; a form is
// valid when its token parameter equals that cookie.
package stubs;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HostXsrf implements XsrfTokenAccessor, XsrfTokenValidator {
    public static final String COOKIE = "xsrf.token";
    public static final String PARAMETER = "atl_token";

    private static String cookieToken(HttpServletRequest request) {
        Object made = request.getAttribute(COOKIE);
        if (made != null) {
            return (String) made;
        }
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        String token = cookieToken(request);
        if (token == null && create) {
            token = UUID.randomUUID().toString().replace("-", "");
            Cookie cookie = new Cookie(COOKIE, token);
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
            request.setAttribute(COOKIE, token);
        }
        return token;
    }

    @Override
    public String getXsrfParameterName() {
        return PARAMETER;
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest request) {
        String token = cookieToken(request);
        return token != null && token.equals(request.getParameter(PARAMETER));
    }
}
