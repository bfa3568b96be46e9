// Stand-in for the Confluence host program: its log-in over HTTP Basic authentication.
package stubs.web;

import com.atlassian.core.filters.ServletContextThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import stubs.Host;

/**
 * Sets the user of the request from its Basic authorization header (none = anonymous, a wrong
 * password = 401) for the host's services and the request's remote user, and clears it afterwards.
 */
public class AuthFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String name = null;
        String header = request.getHeader("Authorization");
        // Only the Basic authorization header logs a user in here. Confluence itself also keeps
        // users logged in through its login form and session cookie, which this stub never reads.
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String password = null;
            try {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                if (colon > 0) {
                    name = decoded.substring(0, colon);
                    password = decoded.substring(colon + 1);
                }
            } catch (IllegalArgumentException e) {
                name = null;
            }
            if (name == null || !Host.get().checkPassword(name, password)) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"stubs\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        final String user = name;
        HttpServletRequest wrapped = new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return user;
            }

            @Override
            public Principal getUserPrincipal() {
                return user == null ? null : () -> user;
            }
        };
        Host.get().setCurrentUser(user == null ? null : Host.get().user(user));
        ServletContextThreadLocal.set(wrapped);
        try {
            chain.doFilter(wrapped, response);
        } finally {
            Host.get().setCurrentUser(null);
            ServletContextThreadLocal.set(null);
        }
    }

    @Override
    public void destroy() {
    }
}
