/*
 * Serves REST endpoints for one form's submissions: creating, updating, deleting one or all of
 * them, and a report datatable query that is handed to the report service. Create and update
 * follow the same sequence: find the form, check access, persist the request's "fields" map, try a
 * notification whose failure is only logged, then render the one submission as the first page of a
 * report and return that JSON. The delete paths check that the form exists and that the caller may
 * edit it, and single deletes also confirm that the submission belongs to the path's form. Form,
 * submission, user and permission lookups go through services handed to the superclass
 * constructor.
 */
package net.calriro.plugins.conf.easyform.rest;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.rest.common.security.AnonymousSiteAccess;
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
import javax.ws.rs.core.MediaType;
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

/**
 * The formId template segment feeds the path parameter of each method except the datatable query,
 * which reads formId from the query string instead.
 */
@Path("/forms/{formId}/subs")
public class SubmissionsResource extends BaseResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionsResource.class);

    /**
     * Used after every successful create or update to announce the submission.
     */
    private final SubmissionNotificationService submissionNotificationService;
    /**
     * Builds datatable responses and decides whether report pages may delete entries.
     */
    private final EasyFormReportService easyFormReportService;

    /**
     * The shared services go to the superclass; only the notification and report services are kept
     * here.
     */
    public SubmissionsResource(PageManager pageManager, PermissionsService permissionsService, FormsService formsService,
                               SubmissionsService submissionsService, UsersService usersService, SubmissionNotificationService submissionNotificationService,
                               EasyFormsPluginService pluginService, EasyFormReportService easyFormReportService, I18nResolver i18nResolver) {
        super(permissionsService, pageManager, formsService, submissionsService, usersService, pluginService, i18nResolver);
        this.easyFormReportService = easyFormReportService;
        this.submissionNotificationService = submissionNotificationService;
    }

    /**
     * With no query parameters this asks for draw 1, rows from offset 0 and a page of 10. An
     * absent formId query parameter arrives as 0, since it is a primitive int with no default.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/datatable")
    public Response getSubmissionsForReportDataTable(
        @QueryParam("draw") @DefaultValue("1") int draw,
        @QueryParam("start") @DefaultValue("0") int start,
        @QueryParam("length") @DefaultValue("10") int length,
        @QueryParam("orderColumn") @DefaultValue("0") int orderColumn,
        @QueryParam("orderDir") @DefaultValue("") String orderDir,
        @QueryParam("orderUid") @DefaultValue("") String orderUid,
        @QueryParam("search") @DefaultValue("") String search,
        @QueryParam("hideUsers") @DefaultValue("false") boolean hideUsers,
        @QueryParam("prohibitReportDeleteSubmissions") @DefaultValue("false") boolean prohibitReportDeleteSubmissions,
        @QueryParam("formId") int formId
    ) {
        // All values are passed through unchanged, but orderDir comes before orderColumn in this
        // call, unlike the parameter list.
        return easyFormReportService.getResponseForEasyFormsReportDataTable(draw, start, length, orderDir, orderColumn, orderUid, search, hideUsers,prohibitReportDeleteSubmissions, formId);
    }

    /**
     * Anonymous site access lets visitors who are not logged in submit. For them the user is null
     * and the submission is stored with an empty user key.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @AnonymousSiteAccess
    public Response postSubmission(@PathParam("formId") int formId, Map<String, Object> data) throws IOException {
        LOGGER.debug("Handling request to post submission to form with id {}", formId);

        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not post submission, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }


        // Only view permission is needed to submit, while deleting needs edit permission.
        if (!permissionsService.isFormViewable(form)) {
            LOGGER.warn("Did not post submission, could not view form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        String userKey = "";
        ArtemisUser user = usersService.getArtemisUser();
        if(user != null) {
            userKey = user.getUniqueUserId();
        }

        // The cast is unchecked, so non-string values are not caught here. A body without "fields"
        // passes null on to create.
        @SuppressWarnings("unchecked")
        Map<String, String> fields = (Map<String, String>) data.get("fields");

        Submission submission;
        // If create fails, the error response is returned at once and no notification is sent.
        try {
            submission = submissionsService.create(form, userKey, fields);
        } catch (Exception e) {
            return serverError(e);
        }

        // The submission is already stored, so a notification failure is logged and the client
        // still gets 200 with the submission.
        try {
            submissionNotificationService.send(user, form, submission);
        } catch (Exception e) {
            LOGGER.error("Failure in notification service", e);
        }

        // Rendering the new submission through the report path gives the client the same JSON
        // shape that report tables use.
        Report submissionReport = Report.createForSingleSubmission(form, submission, submissionsService, usersService, easyFormsPluginService, i18nResolver);
        String submissionJson = Reports.firstPageToJson(form, submissionReport, submissionsService, usersService, easyFormsPluginService, i18nResolver);

        return Response.ok(submissionJson).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{submissionId}")
    public Response putSubmission(@PathParam("formId") int formId,
                                  @PathParam("submissionId") int submissionId,
                                  Map<String, Object> data) throws IOException {
        LOGGER.debug("Handling request to put submission to form with id {}", formId);
        // A missing user leaves the key empty, and userCanEditSubmission then refuses, so the
        // update ends in 403.
        ArtemisUser user = usersService.getArtemisUser();
        String userKey = "";
        if(user != null)
            userKey = user.getUniqueUserId();

        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not put submission, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The submission is found by id alone, which is why its form id is compared to the path's
        // form next.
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

        // Anonymity changes which stored key proves ownership and is also passed to update.
        boolean isFormAnonymous = form.isAnonymous();

        // Ownership is checked before view permission, so a caller who does not own the submission
        // gets 403 whatever their view rights.
        if (!userCanEditSubmission(submission, userKey, isFormAnonymous)) {
            LOGGER.warn("Did not put submission, could not access form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (!permissionsService.isFormViewable(form)) {
            LOGGER.warn("Did not put submission, could not view form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        @SuppressWarnings("unchecked")
        Map<String, String> fields = (Map<String, String>) data.get("fields");

        try {
            submissionsService.update(submission, fields, isFormAnonymous);
        } catch (Exception e) {
            return serverError(e);
        }

        // Updates send the same notification as new submissions.
        try {
            submissionNotificationService.send(user, form, submission);
        } catch (Exception e) {
            LOGGER.error("Failure in notification service", e);
        }

        Report submissionReport = Report.createForSingleSubmission(form, submission, submissionsService, usersService, easyFormsPluginService, i18nResolver);
        String submissionJson = Reports.firstPageToJson(form, submissionReport, submissionsService, usersService, easyFormsPluginService, i18nResolver);

        return Response.ok(submissionJson).build();

    }

    /**
     * pos defaults to 1 and, together with pageId, chooses the report whose delete setting is
     * checked.
     */
    @DELETE
    @Path("/{submissionId}/pg/{pageId}")
    public Response deleteSubmission(@PathParam("formId") int formId, @PathParam("submissionId") int submissionId, @PathParam("pageId") long pageId,@QueryParam("pos") @DefaultValue("1") int pos) {

        LOGGER.debug("Handling request to delete submission: {}", submissionId);
        // This check runs before the form lookup, so a report that forbids deletes gives 403 even
        // when the form id does not exist.
        if(easyFormReportService.shouldProhibitReportDeleteSubmissions(pageId,pos)){
            LOGGER.warn("Prohibiting users from deleting entries on Easy Form Reports");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not delete submission, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (!permissionsService.isFormEditable(form)) {
            LOGGER.warn("Did not delete submission, could not access form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Submission submission = submissionsService.find(submissionId);
        if (submission == null) {
            LOGGER.warn("Did not delete submission. Could not find submission for form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Stops a caller with edit rights on one form from deleting another form's submission
        // through it.
        if(submission.getFormId() != form.getID()) {
            LOGGER.warn("Did not delete submission, could not access form for submission.");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // A false result after the submission was found is still reported as 404.
        if (!submissionsService.delete(submissionId)) {
            LOGGER.warn("Did not delete submission, could find submission for form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        LOGGER.debug("Successfully deleted submission: {}", submissionId);
        return Response.noContent().build();
    }

    /**
     * With no extra path this handles DELETE on the collection itself and removes every submission
     * of the form.
     */
    @DELETE
    public Response deleteSubmissions(@PathParam("formId") int formId) {

        LOGGER.debug("Handling request to delete all submissions for form: {}", formId);
        Form form = formsService.find(formId);

        if (form == null) {
            LOGGER.warn("Did not delete submissions, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // When the form's page or blog post is gone, only an admin may delete, and no edit check
        // is made. When it exists, edit permission is required. For example, a non-admin on a form
        // whose page was removed gets 403, and an admin proceeds.
        if(!permissionsService.formPageOrBlogPostExists(form)){
            if(!usersService.isCurrentUserAdmin()){
                LOGGER.warn("Did not delete submissions, only admin can delete for a page that does not exist");
                return Response.status(Response.Status.FORBIDDEN).build();
            }
        }
        else if (!permissionsService.isFormEditable(form)) {
            LOGGER.warn("Did not delete submissions, could not access form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // A false result, including a form with no submissions, is answered with 404.
        if (!submissionsService.deleteAllSubmissionsForForm(formId)) {
            LOGGER.warn("Did not delete submissions, there are not any");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        LOGGER.debug("Successfully deleted all submissions for form: {}", formId);

        return Response.noContent().build();
    }

    /**
     * A blank key never owns a submission. On an anonymous form only a match with the stored
     * hashed anonymous key counts. Otherwise a plain match with the stored user key or a hash
     * match is enough. For a key k on an anonymous form, sha256Hex(k) and then sha1Hex(k) are
     * compared with getAnonymousUserKey(), and getUserKey() is ignored.
     */
    private boolean userCanEditSubmission(Submission submission, String userKey, boolean isFormAnonymous) {
        if (StringUtils.isBlank(userKey)) {
            return false;
        }
        // The anonymous key may have been stored as a SHA-256 or a SHA-1 hash
        boolean isSHAKeysEquals =
            DigestUtils.sha256Hex(userKey).equals(submission.getAnonymousUserKey()) ||
                DigestUtils.sha1Hex(userKey).equals(submission.getAnonymousUserKey());
        // The anonymous flag picks the rule: the hash match alone, or the plain key match with the
        // hash match as a second chance.
        return StringUtils.isNotBlank(userKey) && (
            isFormAnonymous
                ? isSHAKeysEquals
                : (userKey.equals(submission.getUserKey()) || isSHAKeysEquals));
    }

}
