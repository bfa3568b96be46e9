/*
 * Sends one form submission as JSON to the webhook URL set in the global configuration. When no
 * URL is set it does nothing. Otherwise it builds a report holding just this submission,
 * serializes that report's first page the same way the form's report is serialized, and posts the
 * result. Any exception along the way is logged and not rethrown, so the calling service never
 * sees webhook failures.
 */
package net.calriro.plugins.conf.easyform.notifications.impl;

import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.notifications.SubmissionContext;
import net.calriro.plugins.conf.easyform.notifications.WebhookSubmissionNotifier;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Reports;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Webhooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebhookSubmissionNotifierImpl implements WebhookSubmissionNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookSubmissionNotifierImpl.class);

    private final UsersService usersService;

    private final SubmissionsService submissionsService;

    private final EasyFormsPluginService easyFormsPluginService;

    private final I18nResolver i18nResolver;

    public WebhookSubmissionNotifierImpl(UsersService usersService, SubmissionsService submissionsService, EasyFormsPluginService easyFormsPluginService, I18nResolver i18nResolver) {
        this.usersService = usersService;
        this.submissionsService = submissionsService;
        this.easyFormsPluginService = easyFormsPluginService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getName() {
        return "webhook";
    }

    @Override
    public void send(SubmissionContext context) {
        String url = context.getConfiguration().getNotifyWebhookUrl();
        // A null or empty URL means the webhook is off. A whitespace-only URL is not treated as
        // empty and goes on to the post.
        if ((url == null) || (url.length() == 0)) {
            return;
        }

        try  {
            // build the JSON the same way as the first page of this form's report, for this single submission
            Form form = context.getForm();
            Report report = Report.createForSingleSubmission(form, context.getSubmission(), submissionsService, usersService, easyFormsPluginService, i18nResolver);
            String json = Reports.firstPageToJson(form, report, submissionsService, usersService, easyFormsPluginService, i18nResolver);
            // Any failure here, in building the report or in serializing it, lands in the catch
            // below and is only logged.
            Webhooks.post(url, json);
        } catch (Exception e) {  // NOSONAR
            // if any Exception is thrown it should not affect the overall save, need to guard
            LOGGER.error("Failed to send webhook notification", e);
        }
    }
}
