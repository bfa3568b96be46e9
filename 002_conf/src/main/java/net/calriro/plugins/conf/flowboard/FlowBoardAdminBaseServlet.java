package net.calriro.plugins.conf.flowboard;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.users.UsersService;

/**
 * Base servlet class for admin pages for FlowBoard
 */
abstract class FlowBoardAdminBaseServlet extends HttpServlet
{
	/**
	 * These services are shared with subclasses, which use them to render pages and check tokens,
	 * licensing and configuration.
	 */
	protected final UsersService usersService;
	protected final LoginUriProvider loginUriProvider;
	protected final TemplateRenderer renderer;
	protected final ConfigurationService configurationService;
	protected final PermissionsService permissionsService;
	protected final XsrfTokenAccessor xsrfTokenAccessor;
	protected final XsrfTokenValidator xsrfTokenValidator;
	protected final LicenseService licenseService;

	/**
	 * Constructor for servlets extending this base class
	 * @param usersService API for interacting with Confluence users
	 * @param loginUriProvider API for determining login URL
	 * @param renderer API for rendering Velocity templates from Confluence plugins
	 * @param configurationService API for managing FlowBoard configuration
	 * @param permissionsService API for interacting with Confluence permissions system
	 * @param xsrfTokenAccessor API for validating and creating XSRF token for forms
	 * @param xsrfTokenValidator API for validating and creating XSRF token for forms
	 * @param licenseService API for checking the plugin license
	 */
	public FlowBoardAdminBaseServlet(UsersService usersService,
									 LoginUriProvider loginUriProvider,
									 TemplateRenderer renderer,
									 ConfigurationService configurationService,
									 PermissionsService permissionsService,
									 XsrfTokenAccessor xsrfTokenAccessor,
									 XsrfTokenValidator xsrfTokenValidator,
									 LicenseService licenseService) {
		this.usersService = usersService;
		this.loginUriProvider = loginUriProvider;
		this.renderer = renderer;
		this.configurationService = configurationService;
		this.permissionsService = permissionsService;
		this.xsrfTokenAccessor = xsrfTokenAccessor;
		this.xsrfTokenValidator = xsrfTokenValidator;
		this.licenseService = licenseService;
	}

	/**
	 * Checks whether the user has the correct level of permission to the admin page
	 * If user is anonymous, redirects to login page
	 * If the user is lacking permission, sends 403 error
	 * @param request Servlet request
	 * @param response Servlet response
	 * @return True if the user is authorized, false if the user is anonymous or lacking permission
	 * @throws IOException
	 */
	protected boolean doAuthorization(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// On false the response has already been sent, either as a redirect or a 403, so callers
		// must return without writing to it.
		boolean authorized = false;
		// Anonymous users are sent to the login page instead of being refused, so they can come
		// back once logged in.
		if (usersService.isCurrentUserAnonymous()) {
			redirectToLogin(request, response);
		} else if (!isAuthorized()) {
			// A logged-in user who is not an admin gets 403.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
			authorized = true;
		}
		return authorized;
	}

	/**
	 * Checks whether the user can make edits to the admin page
	 * If not, sends 403 error
	 * @param response Servlet response
	 * @return True if the user can make edits, false if they cannot
	 * @throws IOException
	 */
	protected boolean doWriteAuthorization(HttpServletResponse response) throws IOException {
		boolean passedCheck = false;
		// This checks only the site's read-only mode, not admin rights, so it does not replace
		// doAuthorization.
		if (isReadOnlyAccessModeEnabled()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
			passedCheck = true;
		}
		return passedCheck;
	}

	/**
	 * Determines whether the Confluence server is read-only
	 * @return True if the server is read-only
	 */
	protected boolean isReadOnlyAccessModeEnabled() {
		return permissionsService.isReadOnlyAccessModeEnabled();
	}

	/**
	 * Checks whether the user is authorized to view the admin page
	 * @return True if the user is an admin, false otherwise
	 */
	private boolean isAuthorized() {
		return usersService.isCurrentUserAdmin();
	}

	/**
	 * Redirect user to the login page
	 * @param request Servlet request
	 * @param response Servlet response
	 * @throws IOException
	 */
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The request URL is passed as the return address, so the login page can send the user
		// back to this admin page.
		URI requestUriWithoutQueryParams = getUriWithoutQueryParams(request);
		String loginUri = loginUriProvider.getLoginUri(requestUriWithoutQueryParams).toASCIIString();

		response.sendRedirect(loginUri);
	}

	/**
	 * Get the request URI without query params
	 * @param request Servlet request
	 * @return Request URI without query params
	 */
	private URI getUriWithoutQueryParams(HttpServletRequest request) {
		// getRequestURL holds scheme, host, port and path but no query string, e.g. a request for
		// /admin?tab=1 yields the URL ending in /admin.
		StringBuffer builder = request.getRequestURL();
		// URI.create throws IllegalArgumentException if the URL text is not a valid URI.
		return URI.create(builder.toString());
	}
}
