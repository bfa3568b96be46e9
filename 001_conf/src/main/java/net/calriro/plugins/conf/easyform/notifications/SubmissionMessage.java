/*
 * Notification title and HTML body for a submission. create builds the base message from the page,
 * form and submitter. withSubmission and forAnonymous return new messages that append rendered
 * data or prepend an anonymity notice, leaving the original unchanged.
 */
package net.calriro.plugins.conf.easyform.notifications;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.helpers.SubmissionRenderer;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

public class SubmissionMessage {

    private String title;
    private String content;
    private SubmissionRenderer submissionRenderer;

    private SubmissionMessage(String title, String content) {
        this.title = title;
        this.content = content;
        // Every instance, including each one returned by the derivation methods, builds its own
        // renderer for the submission-email template.
        this.submissionRenderer = new SubmissionRenderer("submission-email");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public SubmissionMessage withSubmission(Report submissionReport, I18nResolver i18nResolver) {
        String submissionContent = submissionRenderer.render(submissionReport);
        // The rendered table is appended after the existing body, and the title is kept.
        return new SubmissionMessage(title, content + submissionContent);
    }

    public SubmissionMessage forAnonymous(I18nResolver i18nResolver) {
        // The notice is followed by a newline and then the old body, so calling withSubmission and
        // then forAnonymous puts the notice above both.
        return new SubmissionMessage(title, i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.submission.is.anonymous") + "\n" + content);
    }

    public static SubmissionMessage create(ArtemisUser user, ContentEntityObject contentEntityObject, Form form, I18nResolver i18nResolver) {
        String title = i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.easy.form.submitted") +" - " + form.getTitle();
        String fullName = i18nResolver.getText("ef.js.report.anonymous.user.name");
        String userLink = fullName;
        // The submitter is named and linked only when known and the form is not anonymous;
        // otherwise the translated anonymous name is shown as plain text.
        if (user != null && !form.isAnonymous()) {
            fullName = user.getFullName();
            String profileUrl = user.getProfileUrl();
            userLink = "<a href='" + profileUrl + "' target='_blank'>" + StringEscapeUtils.escapeHtml4(fullName) + "</a>";
        }
        String pageTitle = contentEntityObject.getTitle();

        // The titles and the full name are HTML-escaped before going into the markup.
        String escapedPageTitle = StringEscapeUtils.escapeHtml4(pageTitle);
        String escapedFormTitle = StringEscapeUtils.escapeHtml4(form.getTitle());

        String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        // The page link is the global base URL followed by the content's URL path.
        String pageUrl = baseUrl +  contentEntityObject.getUrlPath();
        String pageLink = "<a href='" + pageUrl + "' target='_blank'>" + escapedPageTitle + "</a>";
        String content =
            "<p>" + userLink + " " + i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.submitted.the.easy.form") + " " +
            "\"" + escapedFormTitle + "\" " + i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.on.page") + " " + pageLink + ".</p>\n";
        return new SubmissionMessage(title, content);
    }

}
