/*
 * Serves JSON endpoints under /forms for a single stored form: replacing its definition, deleting
 * it together with its submissions, and listing the names of the form macros found on a given page
 * or blog post. The update and delete paths both look the form up by id first and return 404 when
 * it is absent. They then ask the permissions service before changing anything and report success
 * as 204. The names lookup reads the page body with Jsoup and relies on the platform permission
 * manager rather than the form permission checks.
 */
package net.calriro.plugins.conf.easyform.rest;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.helpers.EasyFormsUtil;
import net.calriro.plugins.conf.easyform.rest.dto.Option;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces({"application/json"})
@Path("/forms")
public class FormsResource extends BaseResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(FormsResource.class);


    protected final SpaceManager spaceManager;
    private final PermissionManager permissionManager;

    // Injected by JAX-RS for each request; no method in this class reads it.
    @Context
    Request request;

    public FormsResource(PermissionsService permissionsService,
                         PageManager pageManager,
                         SpaceManager spaceManager,
                         FormsService formsService,
                         SubmissionsService submissionsService,
                         UsersService usersService,
                         EasyFormsPluginService pluginService,
                         I18nResolver i18nResolver,
                         PermissionManager permissionManager
    ) {
        super(permissionsService, pageManager, formsService, submissionsService, usersService,pluginService, i18nResolver);
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;

    }

    // Replaces the stored definition of the form with the raw request body and passes the current
    // user's unique id along with it. Missing forms give 404 and forms the caller cannot edit give
    // 403. Any exception from the update becomes a 500 through serverError.
    @PUT
    @Consumes({"application/json"})
    @Path("/{id}")
    public Response putForm(@PathParam("id") int formId, String data) throws IOException {
        LOGGER.debug("Handling request to put form with id {}", formId);

        Form form = formsService.find(formId);
        if(form==null) {
            LOGGER.warn("Did not put form, could find it");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (!permissionsService.isFormEditable(form)) {
            LOGGER.warn("Did not put form, could not access it");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        ArtemisUser user = usersService.getArtemisUser();
        String uniqueUserId = user.getUniqueUserId();
        try {
            formsService.update(form, data, uniqueUserId);
        } catch (Exception e) {
            return serverError(e);
        }

        return Response.noContent().build();
    }

    @DELETE
    @Path("/{id}")
    public Response deleteForm(@PathParam("id") int formId) throws IOException {
        LOGGER.debug("Handling request to delete form with id {}", formId);

        Form form = formsService.find(formId);
        if(form==null) {
            LOGGER.warn("Did not delete form, could not find it");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // When the form's page or blog post no longer exists, only an administrator may delete the
        // form. When the page exists, edit rights on the form decide instead.
        if (!permissionsService.formPageOrBlogPostExists(form)) {
            if (!usersService.isCurrentUserAdmin()) {
                LOGGER.warn("Did not delete form, only admin can delete for a page that does not exist");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } else if (!permissionsService.isFormEditable(form)) {
            LOGGER.warn("Did not delete form, could not access it");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Submissions are removed before the form itself; a false result here is logged as there
        // being none, and deletion goes on either way. If the form delete then reports false, the
        // submissions stay deleted and the caller gets 404.
        boolean clearedSubmissions = submissionsService.deleteAllSubmissionsForForm(formId);
        if(clearedSubmissions) {
            LOGGER.debug("Cleared submissions while deleting form");
        } else {
            LOGGER.debug("No submissions to clear while deleting form");
        }

        boolean deletedForm = formsService.delete(form);
        if(deletedForm) {
            LOGGER.debug("Deleted form");
            return Response.noContent().build();
        } else {
            LOGGER.warn("Did not delete form, could not find it");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }


    // Returns the names of every easy-form macro on a page as options whose label and value are
    // both the name. An empty or missing title yields an empty list with status 200.
    @GET
    @Path("/names")
    public Response getNames(@QueryParam("pageTitleParam") String pageTitleParam,
                             @QueryParam("currentSpaceKey") String currentSpaceKey
    ) {
        LOGGER.debug("Executing getNames REST endpoint");
        String spaceKeyToSearch;
        String pageTitle;
        List<Option> efMacroNames = new ArrayList<>();

        // The title may carry a space key before the first colon: "DOC:Team Notes" searches space
        // DOC for "Team Notes", while "Team Notes" alone searches currentSpaceKey. Only the first
        // colon splits, so "DOC:A:B" looks for the title "A:B".
        if (!StringUtils.isEmpty(pageTitleParam)) {
            int colonIndex = pageTitleParam.indexOf(':');
            if (colonIndex == -1) {
                spaceKeyToSearch = currentSpaceKey;
                pageTitle = pageTitleParam;
            } else {
                spaceKeyToSearch = pageTitleParam.substring(0, colonIndex);
                pageTitle = pageTitleParam.substring(colonIndex + 1);
            }

            ContentEntityObject page = EasyFormsUtil.getPage(spaceKeyToSearch, pageTitle, pageManager);
            if (page == null) {
                // When no page matches, a blog post with that title in the same space is tried
                // instead. Here the title comes before the space key, the reverse of the getPage
                // call.
                page = EasyFormsUtil.getBlogPost(pageTitle, spaceKeyToSearch, pageManager);
            }

            // A page the user may not view lists no names, as if it were missing.
            if (page != null && permissionManager.hasPermission(usersService.getUser(), Permission.VIEW, page)) {
                // Parses the page's storage-format body as an HTML fragment and selects every
                // element whose ac:name attribute is easy-form, one per easy-form macro.
                Document document = Jsoup.parseBodyFragment(page.getBodyContent().getBody());
                Elements easyFormMacros = document.getElementsByAttributeValue("ac:name", "easy-form");
                for (Element easyFormMacro : easyFormMacros) {
                    // Takes the first descendant whose ac:name is "name", which is the macro's
                    // name parameter, and lists its text. Duplicates are kept, so two macros with
                    // the same name give two equal options.
                    Element easyFormName = easyFormMacro.getElementsByAttributeValue("ac:name", "name").first();
                    // A macro without a name has no form to list.
                    if (easyFormName == null) {
                        continue;
                    }
                    String efMacroName = easyFormName.text();
                    efMacroNames.add(new Option(efMacroName, efMacroName));
                }
            }
        }
        LOGGER.debug("Successfully executed getNames REST endpoint");
        return Response.ok(efMacroNames).build();
    }
}
