package net.calriro.plugins.conf.flowboard;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that renders the admin page for setting plugin configuration properties
 */
public class FlowBoardAdminConfigServlet extends FlowBoardAdminBaseServlet {
  private final Logger log = LoggerFactory.getLogger(FlowBoardAdminConfigServlet.class);

  /**
   * Constructor for configuration admin servlet
   * @param usersService API for interacting with Confluence users
   * @param loginUriProvider API for determining login URL
   * @param renderer API for rendering Velocity templates from Confluence plugins
   * @param configurationService API for managing FlowBoard configuration
   * @param permissionsService API for interacting with Confluence permissions system
   * @param xsrfTokenAccessor API for validating and creating XSRF token for forms
   * @param xsrfTokenValidator API for validating and creating XSRF token for forms
   * @param licenseService API for checking the plugin license
   */
  public FlowBoardAdminConfigServlet(UsersService usersService,
                                     LoginUriProvider loginUriProvider,
                                     TemplateRenderer renderer,
                                     ConfigurationService configurationService,
                                     PermissionsService permissionsService,
                                     XsrfTokenAccessor xsrfTokenAccessor, XsrfTokenValidator xsrfTokenValidator, LicenseService licenseService) {
    super(usersService, loginUriProvider, renderer, configurationService, permissionsService, xsrfTokenAccessor, xsrfTokenValidator, licenseService);
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (!doAuthorization(request, response)) {
      return;
    }

    response.setContentType("text/html;charset=utf-8");

    Map<String, Object> context = new HashMap<>();
    // Any failure is logged and the page still renders, holding only the entries put before the
    // failure.
    try {
      // The parameter name and token go into the form, so its post carries the token that doPost
      // validates.
      context.put("xsrfParam", xsrfTokenValidator.getXsrfParameterName());
      // true has a token created when the request carries none.
      context.put("xsrfToken", xsrfTokenAccessor.getXsrfToken(request, response, true));
      context.put("configuration", configurationService.get());
      context.put("isReadOnlyAccessModeEnabled", isReadOnlyAccessModeEnabled());
      context.put("isLicensed", licenseService.isLicensed());
    } catch (Exception e) {
      log.error("Exception putting configuration into context map", e);
    }
    renderer.render("views/flowboard-admin-config.vm", context, response.getWriter());


  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The token is checked before authorization, so a post with a missing or wrong token gets 403
    // even from an anonymous user, not a login redirect.
    if (!xsrfTokenValidator.validateFormEncodedToken(request)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    if (!doAuthorization(request, response)) {
      return;
    }

    Configuration configuration = Configuration.fromParameters(request.getParameterMap());
    configurationService.update(configuration);

    // This re-renders the page with the saved configuration and a fresh token, and doGet repeats
    // the authorization check.
    doGet(request, response);
  }
}
