/*
 * Exposes REST endpoints under a form's submissions path to list, create, update and delete
 * submissions. Each write endpoint looks up the form, checks access through permissionsService,
 * persists through submissionsService, then sends a notification whose failure is only logged. The
 * constructor hands the shared services to BaseResource, and the inherited fields (formsService,
 * permissionsService, submissionsService, usersService, easyFormsPluginService, i18nResolver) are
 * used throughout. Listing is handed entirely to easyFormReportService. Create and update answer
 * with the saved submission rendered as the first page of a single-submission report.
 */
package net.calriro.plugins.conf.easyform.rest;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.notifications.SubmissionNotificationService;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Reports;
import net.calriro.plugins.conf.easyform.service.EasyFormReportService;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/forms/{formId}/subs")
public class SubmissionsResource extends BaseResource {
    private final static Logger LOGGER = LoggerFactory.getLogger(SubmissionsResource.class);
    private final SubmissionNotificationService submissionNotificationService;
    private final EasyFormReportService easyFormReportService;

    /**
     * Only the notification and report services are kept here; the rest go to BaseResource, so the
     * pluginService argument is what the methods below reach as easyFormsPluginService.
     */
    public SubmissionsResource(PageManager pageManager,
                               PermissionsService permissionsService,
                               FormsService formsService,
                               SubmissionsService submissionsService,
                               UsersService usersService,
                               SubmissionNotificationService submissionNotificationService,
                               EasyFormsPluginService pluginService,
                               EasyFormReportService easyFormReportService,
                               I18nResolver i18nResolver) {

        super(permissionsService, pageManager, formsService, submissionsService, usersService, pluginService, i18nResolver);
        this.easyFormReportService = easyFormReportService;
        this.submissionNotificationService = submissionNotificationService;
    }

    /**
     * Paging and sorting arrive as query parameters and pass straight to the report service. With
     * no parameters, draw is 1, start 0 and length 10, which asks for the first ten rows. formId
     * is read from the query string, not the path, and a primitive int left absent binds as 0.
     */
    @GET
    @Produces("application/json")
    @Path("/datatable")
    public Response getSubmissionsForReportDataTable(@QueryParam("draw") @DefaultValue("1") int draw,
                                                     @QueryParam("start") @DefaultValue("0") int start,
                                                     @QueryParam("length") @DefaultValue("10") int length,
                                                     @QueryParam("orderColumn") @DefaultValue("0") int orderColumn,
                                                     @QueryParam("orderDir") @DefaultValue("") String orderDir,
                                                     @QueryParam("orderUid") @DefaultValue("") String orderUid,
                                                     @QueryParam("search") @DefaultValue("") String search,
                                                     @QueryParam("hideUsers") @DefaultValue("false") boolean hideUsers,
                                                     @QueryParam("prohibitReportDeleteSubmissions") @DefaultValue("false") boolean prohibitReportDeleteSubmissions,
                                                     @QueryParam("formId") int formId) {

        return easyFormReportService.getResponseForEasyFormsReportDataTable(draw, start, length, orderDir, orderColumn,
                orderUid, search, hideUsers, prohibitReportDeleteSubmissions, formId);
    }

    /**
     * Anonymous callers may post, but the form must still be viewable. A missing form yields 404
     * before any permission check, and an unviewable one yields 403.
     */
    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @AnonymousAllowed
    public Response postSubmission(@PathParam("formId") int formId,
                                   Map<String, Object> data) throws IOException {
        LOGGER.debug("Handling request to post submission to form with id {}", formId);
        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not post submission, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (!permissionsService.isFormViewable(form)) {
            LOGGER.warn("Did not post submission, could not view form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Stays empty, not null, when no user is logged in, and that empty key goes to create.
        String userKey = "";
        ArtemisUser user = usersService.getArtemisUser();
        if (user != null) {
            userKey = user.getUniqueUserId();
        }
        // The body's "fields" object becomes the field map. The cast is unchecked, so the values
        // are not verified to be strings here.
        Map<String, String> fields = (Map) data.get("fields");
        Submission submission;
        // If create throws, serverError builds the reply, and no notification or report follows.
        try {
            submission = submissionsService.create(form, userKey, fields);
        } catch (Exception e) {
            return serverError(e);
        }
        // A notification error is logged and swallowed, so a saved submission still returns 200.
        try {
            submissionNotificationService.send(user, form, submission);
        } catch (Exception e) {
            LOGGER.error("Failure in notification service", e);
        }
        // A report holding only this submission is rendered, so the reply has the same JSON shape
        // as rows in the full report.
        Report submissionReport = Report.createForSingleSubmission(form, submission, submissionsService, usersService,
                easyFormsPluginService, i18nResolver);

        String submissionJson = Reports.firstPageToJson(form, submissionReport, submissionsService, usersService,
                easyFormsPluginService, i18nResolver);
        return Response.ok(submissionJson).build();
    }

    @PUT
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/{submissionId}")
    public Response putSubmission(@PathParam("formId") int formId,
                                  @PathParam("submissionId") int submissionId,
                                  Map<String, Object> data) throws IOException {
        LOGGER.debug("Handling request to put submission to form with id {}", formId);
        // The current user is resolved first so its key is ready for the ownership check below.
        ArtemisUser user = usersService.getArtemisUser();
        String userKey = "";
        if (user != null) {
            userKey = user.getUniqueUserId();
        }
        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not put submission, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        Submission submission = submissionsService.find(submissionId);
        if (submission == null) {
            LOGGER.warn("Did not put submission, for form. Could not find submission");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The form's anonymous flag and view permission only hold for its own submissions.
        if (submission.getFormId() != form.getID()) {
            LOGGER.warn("Did not put submission, could not access form for submission.");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // This flag chooses which ownership rule userCanEditSubmission applies, and update also
        // receives it.
        boolean isFormAnonymous = form.isAnonymous();

        // Ownership is checked before viewability, and either failure returns 403. A caller who
        // owns the submission but can no longer view the form is still refused.
        if (!userCanEditSubmission(submission, userKey, isFormAnonymous)) {

            LOGGER.warn("Did not put submission, could not access form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (!permissionsService.isFormViewable(form)) {
            LOGGER.warn("Did not put submission, could not view form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Map<String, String> fields = (Map) data.get("fields");
        try {
            submissionsService.update(submission, fields, isFormAnonymous);
        } catch (Exception e) {
            return serverError(e);
        }
        // A notification is sent after every successful update, the same as after a new post.
        try {
            submissionNotificationService.send(user, form, submission);
        } catch (Exception e) {
            LOGGER.error("Failure in notification service", e);
        }
        Report submissionReport = Report.createForSingleSubmission(form, submission, submissionsService, usersService,
                easyFormsPluginService, i18nResolver);
        String submissionJson = Reports.firstPageToJson(form, submissionReport, submissionsService, usersService,
                easyFormsPluginService, i18nResolver);
        return Response.ok(submissionJson).build();
    }

    /**
     * pageId and pos locate the report on a page. When that report forbids deleting, the request
     * is refused with 403 before the form or submission is even looked up. pos defaults to 1.
     */
    @DELETE
    @Path("/{submissionId}/pg/{pageId}")
    public Response deleteSubmission(@PathParam("formId") int formId,
                                     @PathParam("submissionId") int submissionId,
                                     @PathParam("pageId") long pageId,
                                     @QueryParam("pos") @DefaultValue("1") int pos) {

        LOGGER.debug("Handling request to delete submission: {}", submissionId);
        if (easyFormReportService.shouldProhibitReportDeleteSubmissions(pageId, pos)) {
            LOGGER.warn("Prohibiting users from deleting entries on Easy Form Reports");
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not delete submission, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Deleting needs edit permission on the form, which is stricter than the view permission
        // that posting needs.
        if (!permissionsService.isFormEditable(form)) {
            LOGGER.warn("Did not delete submission, could not access form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Submission submission = submissionsService.find(submissionId);
        if (submission == null) {
            LOGGER.warn("Did not delete submission. Could not find submission for form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Without this check, edit permission on the form in the URL would allow deleting a
        // submission that belongs to a different form.
        if (submission.getFormId() != form.getID()) {
            LOGGER.warn("Did not delete submission, could not access form for submission.");
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // A false result from delete is reported as 404.
        if (!submissionsService.delete(submissionId)) {
            LOGGER.warn("Did not delete submission, could find submission for form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        LOGGER.debug("Successfully deleted submission: {}", submissionId);
        return Response.noContent().build();
    }

    /**
     * Clears every submission of one form. When the form's page or blog post no longer exists,
     * only an admin may do it. Otherwise edit permission on the form is required.
     */
    @DELETE
    public Response deleteSubmissions(@PathParam("formId") int formId) {
        LOGGER.debug("Handling request to delete all submissions for form: {}", formId);
        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not delete submissions, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (!permissionsService.formPageOrBlogPostExists(form)) {
            if (!usersService.isCurrentUserAdmin()) {
                LOGGER.warn("Did not delete submissions, only admin can delete for a page that does not exist");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        } else if (!permissionsService.isFormEditable(form)) {
            LOGGER.warn("Did not delete submissions, could not access form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // A false result is answered with 404, and the log treats it as there being no
        // submissions.
        if (!submissionsService.deleteAllSubmissionsForForm(formId)) {
            LOGGER.warn("Did not delete submissions, there are not any");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        LOGGER.debug("Successfully deleted all submissions for form: {}", formId);
        return Response.noContent().build();
    }

    /**
     * Decides whether the caller owns a submission. A blank key, meaning no logged-in user, is
     * always refused, so anonymous callers can never edit. The stored anonymous key is compared
     * with both the SHA-256 and the SHA-1 hex digests of the user key, so keys stored under either
     * hash still match. For key "u1", for example, both sha256Hex("u1") and sha1Hex("u1") are
     * tried against getAnonymousUserKey().
     */
    private boolean userCanEditSubmission(Submission submission, String userKey, boolean isFormAnonymous) {
        if (StringUtils.isBlank(userKey)) {
            return false;
        }

        boolean isSHAKeysEquals = DigestUtils.sha256Hex(userKey).equals(submission.getAnonymousUserKey())
                || DigestUtils.sha1Hex(userKey).equals(submission.getAnonymousUserKey());

        // The ternary binds looser than ||, so it reads as isFormAnonymous ? hashMatch :
        // (plainKeyMatch || hashMatch). On an anonymous form only a hash match counts. Otherwise
        // either the stored plain user key or a hash match grants access.
        return  StringUtils.isNotBlank(userKey)
                && (isFormAnonymous ? isSHAKeysEquals : userKey.equals(submission.getUserKey()) || isSHAKeysEquals);
    }
}
