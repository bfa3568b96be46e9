package net.calriro.plugins.conf.flowboard;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.users.UsersService;

/**
 * Servlet that renders the admin page for viewing a list of all boards
 */
public class FlowBoardAdminBoardsServlet extends FlowBoardAdminBaseServlet
{
	/**
	 * Constructor for boards list servlet
	 * @param usersService API for interacting with Confluence users
	 * @param loginUriProvider API for determining login URL
	 * @param renderer API for rendering Velocity templates from Confluence plugins
	 * @param configurationService API for managing FlowBoard configuration
	 * @param permissionsService API for interacting with Confluence permissions system
	 * @param xsrfTokenAccessor API for validating and creating XSRF token for forms
	 * @param xsrfTokenValidator API for validating and creating XSRF token for forms
	 * @param licenseService API for checking the plugin license
	 */
	public FlowBoardAdminBoardsServlet(UsersService usersService,
									   LoginUriProvider loginUriProvider,
									   TemplateRenderer renderer,
									   ConfigurationService configurationService,
									   PermissionsService permissionsService,
									   XsrfTokenAccessor xsrfTokenAccessor, XsrfTokenValidator xsrfTokenValidator, LicenseService licenseService) {
		super(usersService, loginUriProvider, renderer, configurationService, permissionsService, xsrfTokenAccessor, xsrfTokenValidator, licenseService);
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// When doAuthorization returns false it has already redirected or sent 403, so nothing
		// more may be written.
		if (!doAuthorization(request, response)) {
			return;
		}

		// The content type must be set before getWriter is called, or the UTF-8 charset does not
		// apply to the writer.
		response.setContentType("text/html;charset=utf-8");

		Map<String, Object> context = Maps.newHashMap();
		context.put("baseUrl", GeneralUtil.getGlobalSettings().getBaseUrl());
		// The read-only and license flags are only handed to the template; this page makes no
		// write check of its own.
		context.put("isReadOnlyAccessModeEnabled", isReadOnlyAccessModeEnabled());
		context.put("isLicensed", licenseService.isLicensed());
		renderer.render("views/flowboard-admin-boards.vm", context, response.getWriter());
	}
}
