/*
 * Serves REST endpoints under /confluence that expose host data to the board client: a paged
 * search of spaces, and the flow-board macros found on a page. getSpaces passes the paging values
 * and query to SpacesService, then hands the results, the total and this endpoint's URL to
 * MarshallerService. getMacrosOnPage loads the content by id, checks read access through
 * PermissionsService and asks MacrosService for the matching macros.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.rest.resources.AbstractResource;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.io.IOException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.flowboard.MacrosService;
import net.calriro.plugins.conf.util.Responses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/confluence")
@AnonymousAllowed
public class ConfluenceResource extends AbstractResource {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final ContentEntityManager contentEntityManager;
    private final PermissionsService permissionsService;
    private final MarshallerService marshallerService;
    private final SpacesService spacesService;
    private final MacrosService macrosService;

    public ConfluenceResource(
            UserAccessor userAccessor,
            SpacePermissionManager spacePermissionManager,
            @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager,
            PermissionsService permissionsService,
            MarshallerService marshallerService,
            SpacesService spacesService,
            MacrosService macrosService) {
        super(userAccessor, spacePermissionManager);
        this.contentEntityManager = contentEntityManager;
        this.permissionsService = permissionsService;
        this.marshallerService = marshallerService;
        this.spacesService = spacesService;
        this.macrosService = macrosService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/spaces")
    public Response getSpaces(
            @QueryParam("offset") @DefaultValue("0") int offset,
            @QueryParam("limit") @DefaultValue("25") int limit,
            @QueryParam("query") @DefaultValue("") String query) throws IOException {
        createRequestContext();
        // Gives the marshaller the full URL of this endpoint, in the form site base plus
        // /rest/flowboard/1.0/confluence/spaces, alongside offset, limit and total.
        final String baseUrl = getBaseUrl() + "spaces";
        // offset defaults to 0, limit to 25 and query to the empty string when the parameters are
        // absent; this handler makes no permission check of its own.
        final SpacesService.SpacesSearchResult results = spacesService.searchSpaces(offset, limit, query);
        return Responses.okJson(marshallerService.toSpacesJson(results.results, baseUrl, offset, limit, results.total));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/pages/{contentId}/macros")
    public Response getMacrosOnPage(@PathParam("contentId") long contentId) throws IOException, XhtmlException {
        createRequestContext();
        // Existence is checked before permission, so an unknown content id gives 404 to any
        // caller.
        final ContentEntityObject page = contentEntityManager.getById(contentId);
        if (page == null) {
            return Responses.notFound();
        }
        if (!permissionsService.userCanReadPage(contentId)) {
            return Responses.accessDenied(Responses.ResourceType.PAGE, contentId);
        }
        // The body text is used only to return 404 when the content has none; macro extraction
        // works from the page object itself.
        final String body = page.getBodyAsString();
        if (body == null) {
            return Responses.notFound();
        }
        // Only macros named flow-board are returned.
        final Iterable<MacroDefinition> macros = macrosService.getMacrosOnPage("flow-board", page);
        return Responses.okJson(marshallerService.toMacrosJson(macros));
    }

    /**
     * Joins the site base URL from the global settings with this resource's REST path. The result
     * ends with a slash, so a sub-path such as spaces can be appended directly.
     */
    private String getBaseUrl() {
        final String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        return baseUrl + "/rest/flowboard/1.0/confluence/";
    }
}
