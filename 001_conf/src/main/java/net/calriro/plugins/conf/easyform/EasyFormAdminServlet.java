/*
 * Serves the plugin's admin page. A GET checks that the caller is signed in and an administrator,
 * then renders a Velocity view with the stored configuration, an XSRF token and the context path.
 * A POST first validates the form's XSRF token and repeats the authorization check, then applies
 * the submitted parameters to the stored configuration, saves it and hands off to the GET path to
 * show the result. Authorization either lets the request through or has already answered it with a
 * login redirect or a 403.
 */
package net.calriro.plugins.conf.easyform;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class EasyFormAdminServlet extends HttpServlet {
    private final static Logger LOGGER = LoggerFactory.getLogger(EasyFormAdminServlet.class);

    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final ConfigurationService configurationService;
    private final UsersService usersService;
    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final XsrfTokenValidator xsrfTokenValidator;

    public EasyFormAdminServlet(
            final LoginUriProvider loginUriProvider,
            final TemplateRenderer templateRenderer,
            final ConfigurationService configurationService,
            final UsersService usersService,
            XsrfTokenAccessor xsrfTokenAccessor,
            XsrfTokenValidator xsrfTokenValidator
    ) {
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.configurationService = configurationService;
        this.usersService = usersService;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.xsrfTokenValidator = xsrfTokenValidator;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // When this is false, doAuthorization has already sent a redirect or an error, so nothing
        // more may be written to the response.
        if(!doAuthorization(request, response))
            return;

        response.setContentType("text/html;charset=utf-8");

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        // A failed configuration read doesn't stop the page: the template gets an error text
        // instead, and a null or empty exception message is shown as "Unknown Error".
        try {
            context.put("configuration", configurationService.get());
        }
        catch(Exception e) {
            context.put("configurationError", StringUtils.isEmpty(e.getMessage()) ? "Unknown Error" : e.getMessage());
            LOGGER.error("Could not put configuration into context", e);
        }
        context.put("xsrfParam", xsrfTokenValidator.getXsrfParameterName());
        // Passing true makes the accessor create a token when the request has none, so the
        // rendered form has a token to send back with the POST.
        context.put("xsrfToken", xsrfTokenAccessor.getXsrfToken(request, response, true));
        context.put("reqContextPath", request.getContextPath());

        templateRenderer.render("views/easyform-admin.vm", context, response.getWriter());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The token check comes before authorization, so a POST without a valid token gets a 403
        // even from an anonymous user, rather than a login redirect.
        if(!xsrfTokenValidator.validateFormEncodedToken(request)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if(!doAuthorization(request, response))
            return;

        // Reads the current configuration, lets loadParameters apply the request's parameter map
        // to it and saves it back; unlike doGet, an exception from the read is not caught here.
        Configuration configuration = configurationService.get();
        configuration.loadParameters(request.getParameterMap());
        configurationService.update(configuration);

        // Re-renders the page with the saved values, and doGet runs the authorization check a
        // second time.
        doGet(request, response);
    }

    protected boolean doAuthorization(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean authorized = false;
        if (usersService.isCurrentUserAnonymous())
            redirectToLogin(request, response);
        else if (!isAuthorized())
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        else
            authorized = true;

        return authorized;
    }

    private boolean isAuthorized() {
        return usersService.isCurrentUserAdmin();
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        URI requestUriWithoutQueryParams = getUriWithoutQueryParams(request);
        String loginUri = this.loginUriProvider.getLoginUri(requestUriWithoutQueryParams).toASCIIString();
        response.sendRedirect(loginUri);
    }

    private URI getUriWithoutQueryParams(final HttpServletRequest request) {
        // getRequestURL holds the scheme, host, port and path but no query string, so a request
        // for .../admin?tab=2 yields .../admin as the target after login.
        StringBuffer builder = request.getRequestURL();
        return URI.create(builder.toString());
    }
}
