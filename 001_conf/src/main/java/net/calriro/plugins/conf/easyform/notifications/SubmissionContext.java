/*
 * Holds everything about one form submission that notifiers need, and builds the notification text
 * from it. The plain message is built once in the constructor. The variants with submission data
 * or an anonymity notice are derived from it on request, and getSubmissionMessage picks among them
 * from the configuration and the recipient.
 */
package net.calriro.plugins.conf.easyform.notifications;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;

public class SubmissionContext {

    private final ArtemisUser submitter;
    private final ContentEntityObject contentEntityObject;
    private final Form form;
    private final Submission submission;
    private final Configuration configuration;
    private final UsersService usersService;
    private final SubmissionMessage message;
    private final EasyFormsPluginService easyFormsPluginService;
    private final SubmissionsService submissionsService;
    private final I18nResolver i18nResolver;

    public SubmissionContext(ArtemisUser submitter,
                             ContentEntityObject contentEntityObject,
                             Form form,
                             Submission submission,
                             Configuration configuration,
                             UsersService usersService,
                             EasyFormsPluginService easyFormsPluginService,
                             SubmissionsService submissionsService,
                             I18nResolver i18nResolver) {
        this.submitter = submitter;
        this.contentEntityObject = contentEntityObject;
        this.form = form;
        this.submission = submission;
        this.configuration = configuration;
        this.usersService = usersService;
        this.easyFormsPluginService = easyFormsPluginService;
        this.submissionsService = submissionsService;
        this.i18nResolver = i18nResolver;
        // The base message is built here, so the content and form are read at construction; create
        // dereferences both.
        this.message = SubmissionMessage.create(submitter, contentEntityObject, form, i18nResolver);
    }

    public ArtemisUser getSubmitter() {
        return submitter;
    }

    public ContentEntityObject getContentEntityObject() {
        return contentEntityObject;
    }

    public Form getForm() {
        return form;
    }

    public Submission getSubmission() {
        return submission;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public SubmissionMessage getMessage() {
        return message;
    }

    /**
     * Prepends the anonymity notice to the base message, using the resolver passed in rather than
     * the stored one.
     */
    public SubmissionMessage getMessageForAnonymous(I18nResolver i18nResolver) {
        return getMessage().forAnonymous(i18nResolver);
    }

    /**
     * Each call builds a fresh single-submission report and renders it, so the result is not
     * cached.
     */
    public SubmissionMessage getMessageWithSubmission() {
        return message.withSubmission(Report.createForSingleSubmission(form, submission,
            submissionsService, usersService, easyFormsPluginService, i18nResolver), i18nResolver);
    }

    /**
     * The notice comes first, then the base text, then the rendered data.
     */
    public SubmissionMessage getMessageWithSubmissionForAnonymous() {
        return getMessageWithSubmission().forAnonymous(i18nResolver);
    }

    /**
     * This will return a SubmissionMessage object based on the given criteria of the input parameters.
     *
     * @param isForAnonymous True if this an anonymous notification.
     * @param isRespondent If the recipient of the notification is that of the respondent.
     */
    public SubmissionMessage getSubmissionMessage(boolean isForAnonymous, boolean isRespondent) {

        // In every branch, this configuration flag decides whether submission data is appended.
        boolean isNotifyEmailIncludeData = configuration.getNotifyEmailIncludeData();

        // The anonymous variants are used only when both flags are true. For example, (true,
        // false) with data enabled falls through and returns getMessageWithSubmission, while
        // (true, true) with data disabled returns the base message with the notice prepended.
        if (isForAnonymous && isRespondent) {
            return isNotifyEmailIncludeData ? getMessageWithSubmissionForAnonymous() :
                    getMessageForAnonymous(i18nResolver);
        }

        return isNotifyEmailIncludeData ? getMessageWithSubmission() : getMessage();
    }
}
