package net.calriro.plugins.conf.easyform.notifications.impl;

import com.atlassian.sal.api.message.I18nResolver;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.notifications.SubmissionContext;
import net.calriro.plugins.conf.easyform.notifications.WebhookSubmissionNotifier;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Reports;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the JSON of this form's report, reduced to the single new submission, to the globally
 * configured webhook URL.
 */
public class WebhookSubmissionNotifierImpl implements WebhookSubmissionNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookSubmissionNotifierImpl.class);

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();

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
        if ((url == null) || (url.length() == 0)) {
            return;
        }

        try  {
            // build the JSON the same way as the first page of this form's report, for this single submission
            Form form = context.getForm();
            Report report = Report.createForSingleSubmission(form, context.getSubmission(), submissionsService, usersService, easyFormsPluginService, i18nResolver);
            String json = Reports.firstPageToJson(form, report, submissionsService, usersService, easyFormsPluginService, i18nResolver);
            post(url, json);
        } catch (Exception e) {  // NOSONAR
            // if any Exception is thrown it should not affect the overall save, need to guard
            LOGGER.error("Failed to send webhook notification", e);
        }
    }

    /**
     * The call is synchronous and blocks the notification thread until the server answers. A
     * status outside 200 to 299 (for example 404) is logged but not thrown. The returned body is
     * not used by send().
     */
    private String post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();

        int responseCode = response.code();
        if (responseCode > 299 || responseCode < 200) {
            LOGGER.error("Response code from webhook notification request was not a success code.  The response code was: " + responseCode) ;
        }
        return response.body().string();
    }
}
