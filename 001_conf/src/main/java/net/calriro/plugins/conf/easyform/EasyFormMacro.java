/*
 * Renders a Confluence macro that shows a stored form on a page and keeps its database record in
 * step with the macro parameters. execute runs its checks in a fixed order: license, expiration
 * date, duplicate form names on the page, then a PDF short-circuit. It then gathers the parameters
 * and viewer details into a render context and loads the form for the page. If no form exists, it
 * copies one from the page named by source-page-id or creates an empty one; otherwise it updates
 * the existing form. It finally writes source-page-id into the page body's macro definitions,
 * which is how a later copy of the page is recognised.
 */
package net.calriro.plugins.conf.easyform;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Reports;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Codecs;
import net.calriro.plugins.conf.util.Dates;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds only the XHTML helper to the services held by EasyFormBaseMacro; the license check, render
 * context, rendering and user lookups are inherited from it.
 */
public class EasyFormMacro extends EasyFormBaseMacro {

    /**
     * Written into the stored macro definition by updateMacroParams and read back in execute; a
     * value that differs from the current page id marks the page as a copy.
     */
    public static final String SOURCE_PAGE_ID_PARAM = "source-page-id";
    /**
     * Delimiter for the users, groups and emails parameters; the joins below use a literal ","
     * that matches it.
     */
    public static final String SEPARATOR = ",";
    public static final String DEBUG_LOG_PREFIX = "Easy Forms Debug - ";

    private final static Logger LOGGER = LoggerFactory.getLogger(EasyFormMacro.class);

    /**
     * Used both to scan the page body for duplicate easy-form macros and to rewrite macro
     * definitions in that body.
     */
    private final XhtmlContent xhtmlContent;

    public EasyFormMacro(FormsService formsService,
                         SubmissionsService submissionsService,
                         PageManager pageManager,
                         PermissionsService permissionsService,
                         PluginLicenseManager licenseManager,
                         UserAccessor userAccessor,
                         UsersService usersService,
                         FormatSettingsManager formatSettingsManager,
                         LocaleManager localeManager,
                         XhtmlContent xhtmlContent,
                         EasyFormsPluginService easyFormsPluginService,
                         SpaceManager spaceManager,
                         ConfigurationService configurationService,
                         TimeZoneManager timeZoneManager,
                         I18nResolver i18nResolver) {
        super(formsService, submissionsService, pageManager, permissionsService, licenseManager, userAccessor, usersService, formatSettingsManager, localeManager,
                easyFormsPluginService, spaceManager, configurationService, timeZoneManager, i18nResolver);
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext) throws MacroExecutionException {

        LOGGER.debug(DEBUG_LOG_PREFIX + "Beginning Easy Form macro execution");

        // Check to make sure the addon is licensed
        String licenseMessage = doLicenseCheck();
        // An empty string means licensed; any other text replaces the whole form.
        if (licenseMessage.length() > 0) {
            return licenseMessage;
        }

        LOGGER.debug(DEBUG_LOG_PREFIX + "License check complete");

        // Check whether the form has expired
        String expiredMessage = formExpiredMessage(parameters);
        // null means there is no expiry parameter or the date is still in the future.
        if (expiredMessage != null) {
            return expiredMessage;
        }

        String formName = parameters.get("name");
        formName = formName != null ? formName : "";

        // A missing name is only logged; execution continues with an empty name.
        if (StringUtils.isEmpty(formName)) {
            LOGGER.error("Form name parameter is required");
        }

        // trim form name
        formName = formName.trim();

        // Scans the whole page body; a non-null result is an error box shown instead of this form.
        String multipleFormsError = detectMultipleFormsWithSameName(formName, conversionContext);
        if (multipleFormsError != null) {
            LOGGER.warn("multiple Easy Form macros detected with the same name, warning the user via the UI");
            return multipleFormsError;
        }

        LOGGER.debug(DEBUG_LOG_PREFIX + "Finished form name validation");

        final Map<String, Object> context = createRenderContext(conversionContext);

        // The entity is required because its latest version id is the key under which the form is
        // stored.
        final ContentEntityObject entity = conversionContext.getEntity();
        if (entity == null) {
            throw new MacroExecutionException("ConversionContext entity missing");
        }

        // Forms are keyed by the latest version id, so every version of the page resolves to the
        // same form record.
        long latestVersionPageId = entity.getLatestVersionId();

        String formTitle = parameters.get("title");
        formTitle = formTitle != null ? formTitle : "";

        formTitle = formTitle.trim();

        // PDF export gets a placeholder with the title instead of the interactive form, and this
        // return happens before any form lookup or save.
        if (ConversionContextOutputType.PDF.value().equalsIgnoreCase(conversionContext.getOutputType())) {

            // Escaped because the title is inserted into HTML through the i18n message.
            final String escapedFormTitle = StringEscapeUtils.escapeHtml4(formTitle);

            final String easyFormMacroPlaceholderText = i18nResolver.getText(
                    "net.artemissoftware.confluence.easyforms.EasyForms.easy-form.placeholder",
                    escapedFormTitle);
            final String placeholderText = "<div>" + easyFormMacroPlaceholderText + "</div>";
            LOGGER.debug(DEBUG_LOG_PREFIX + "This is a PDF export request, returning placeholder text");
            return placeholderText;
        }

        String formSize = parameters.get("size");

        boolean isTopLabel = Boolean.parseBoolean(parameters.get("top-label"));
        context.put("isTopLabel", isTopLabel);

        String submitResponse = parameters.get("submitResponse");
        // When the parameter is absent, a default thank-you text is used.
        submitResponse = submitResponse != null ? submitResponse : "Thank you for your response!\n";

        String submitButtonCustomLabel = parameters.get("submitButtonLabel");

        boolean reportsUnrestricted = Boolean.parseBoolean(parameters.get("reports-unrestricted"));

        ArtemisUser user = usersService.getArtemisUser();
        final String currentUserUniqueId;
        String currentUserEmail = "";
        final TimeZone currentUserTimeZoneConf;
        // With no signed-in user, the unique id stays empty and the default time zone is used; if
        // that is null, an empty id is passed to TimeZone.getInstance.
        if (user != null && user.getUser() != null) {
            currentUserUniqueId = user.getUniqueUserId();
            currentUserTimeZoneConf = user.getTimeZone();
            currentUserEmail = (user.getUser() == null) ? "" : user.getUser().getEmail();
        } else {
            currentUserUniqueId = "";
            java.util.TimeZone tz = timeZoneManager.getDefaultTimeZone();
            currentUserTimeZoneConf = TimeZone.getInstance((tz != null) ? tz.getID() : "");
        }

        context.put("currentUserEmail", currentUserEmail);

        DateFormatter dateTimeFormatter = new DateFormatter(currentUserTimeZoneConf, formatSettingsManager, localeManager);
        // The current time in the viewer's zone; it is replaced below by the previous submission's
        // update time when one is found.
        context.put("submissionDateTimeFormatted", new Dates(dateTimeFormatter).format(new Date().getTime()));

        boolean isSingleSubmit = Boolean.parseBoolean(parameters.get("single-submit"));
        boolean isSingleSubmitEditable = Boolean.parseBoolean(parameters.get("single-submit-editable"));

        LOGGER.debug(DEBUG_LOG_PREFIX + "Finished initial preparation of macro parameters");

        Form form = formsService.find(latestVersionPageId, formName);
        LOGGER.debug(DEBUG_LOG_PREFIX + "Loaded the form data from the database");

        boolean isAnonymous = Boolean.parseBoolean(parameters.get("anonymous-form"));
        // Users become user keys, while groups and emails are only trimmed with empties dropped,
        // for example " dev, ,qa " becomes "dev,qa".
        String notifyUserKeys = getUsersKeys(parameters.get("users"));
        String notifyGroups   = getEmailsOrGroups(parameters.get("groups"));
        String notifyEmails   = getEmailsOrGroups(parameters.get("emails"));

        Configuration configuration = configurationService.get();

        boolean allowFormNotificationConfig = configuration.isAllowFormNotificationConfiguration();
        boolean showNotificationConfigWarning = false;

        // Only sets a warning flag; the notification values are still passed unchanged to copy,
        // create or update.
        if (!allowFormNotificationConfig && (!StringUtils.isEmpty(notifyUserKeys) || !StringUtils.isEmpty(notifyGroups) || !StringUtils.isEmpty(notifyEmails))) {

            showNotificationConfigWarning = true;

        }

        // A null form means nothing is stored yet under this page id and name. When source-page-id
        // names another page that has a form with the same name, that form is copied; otherwise an
        // empty form is created.
        if (form == null) {

            // page copy paste
            String sourcePageIdStr = parameters.get(SOURCE_PAGE_ID_PARAM);
            Form sourceForm = getSourceForm(formName, latestVersionPageId, sourcePageIdStr);
            if (sourceForm != null) {
                LOGGER.debug(DEBUG_LOG_PREFIX + "Form copy/paste operation, copying form");
                form = formsService.copy(sourceForm, formName, latestVersionPageId, formTitle, currentUserUniqueId, reportsUnrestricted, isAnonymous, notifyUserKeys, notifyGroups, notifyEmails);
            } else {
                LOGGER.debug(DEBUG_LOG_PREFIX + "Form does not exist, creating an empty form");
                form = formsService.create(formName, latestVersionPageId, formTitle, currentUserUniqueId, reportsUnrestricted, isAnonymous, notifyUserKeys, notifyGroups, notifyEmails);

            }

        } else {
            LOGGER.debug(DEBUG_LOG_PREFIX + "Form exists, updating form");
            // An existing form is refreshed with the current parameter values on every render.
            formsService.update(form, currentUserUniqueId, formName, formTitle, reportsUnrestricted, isAnonymous, notifyUserKeys, notifyGroups, notifyEmails);
        }

        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        // reqRemoteUser is put in the context only when a request is bound to this thread.
        if (request != null) {

            context.put("reqRemoteUser", request.getRemoteUser());

        }

        int formId = form.getID();
        context.put("formId", formId);
        context.put("formTitle", formTitle);

        // Text to be displayed after a successful form submission

        context.put("submitResponse", submitResponse);
        context.put("submitButtonCustomLabel", submitButtonCustomLabel);
        context.put("formSize", formSize);
        // The descriptor is base64-encoded so the template can embed it as a plain string.
        context.put("formDescriptor", Codecs.encodeBase64(form.getDescriptor()));
        context.put("isSingleSubmit", isSingleSubmit);
        context.put("isSingleSubmitEditable", isSingleSubmitEditable);
        context.put("isRegexValidationEnabled", configuration.isRegexValidationEnabled());
        context.put("maxGroupsInGroupSearchResults", configuration.getMaxGroupsInGroupSearchResults());
        // Taken from the time zone manager rather than from the user record used for the date
        // formatting above.
        context.put("userTimeZone", timeZoneManager.getUserTimeZone().getID());
        context.put("showNotificationConfigWarning", showNotificationConfigWarning);

        boolean hasSubmittedPreviously = false;

        // Single-submit lookups need a user; without one, hasSubmittedPreviously stays false.
        if (isSingleSubmit && user != null) {

            Submission userSubmission = submissionsService.findUserSubmission(form, currentUserUniqueId);
            if (userSubmission != null) {

                hasSubmittedPreviously = true;

                // update submission date timestamp - set to last edited date

                dateTimeFormatter = new DateFormatter(user.getTimeZone(), formatSettingsManager, localeManager);
                context.put("submissionDateTimeFormatted", new Dates(dateTimeFormatter).format(userSubmission.getUpdated()));

                // For editable single submissions, the earlier answers go to the template as the
                // first report page in JSON, base64-encoded; an IOException aborts rendering with
                // a MacroExecutionException.
                if (isSingleSubmitEditable) {

                    // single submit editable is checked for current user , we pass in the submission we've found if it exists
                    Report submissionReport = Report.createForSingleSubmission(form, userSubmission, submissionsService, usersService, easyFormsPluginService, i18nResolver);

                    try {
                        String submissionJson = Reports.firstPageToJson(form, submissionReport, submissionsService, usersService, easyFormsPluginService, i18nResolver);
                         context.put("submissionReport", Codecs.encodeBase64(submissionJson));
                    } catch (IOException e) {
                        throw new MacroExecutionException(e);
                    }

                    context.put("prevSubmissionId", userSubmission.getID());
                }

            }

        }

        context.put("hasSubmittedPreviously", hasSubmittedPreviously);

        LOGGER.debug(DEBUG_LOG_PREFIX + "Almost finished preparing render context params");

        // Runs after the form has been saved and writes this page's id into the body's macro
        // definitions, so a copy of the page carries a source-page-id that differs from its own
        // id.
        updateMacroParams(conversionContext, conversionContext.getEntity());

        LOGGER.debug(DEBUG_LOG_PREFIX + "Finished preparing render context params");

        return render("form-macro", context);

    }

    /**
     * Each comma-separated entry is passed untrimmed to usersService.getUserKey, and entries whose
     * key comes back blank are dropped before rejoining with commas.
     */
    private String getUsersKeys(final String users) {
        if (StringUtils.isBlank(users)) {
            return "";
        }
        return Stream.of(users.split(SEPARATOR)).map(usersService::getUserKey).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
    }

    /**
     * For example, "a, ,b" gives "a,b": each piece is trimmed, and empty ones become null and are
     * filtered out.
     */
    private String getEmailsOrGroups(final String emailsOrGroups) {
        if (StringUtils.isBlank(emailsOrGroups)) {
            return "";
        }
        return Stream.of(emailsOrGroups.split(SEPARATOR)).map(StringUtils::trimToNull).filter(Objects::nonNull).collect(Collectors.joining(","));
    }

    /**
     * Returns the form to copy, or null when the parameter is absent, is not a number, or equals
     * the destination id (the same page, not a copy). For example, with source "123" and page 456,
     * it returns formsService.find(123, formName), which may itself be null.
     */
    private Form getSourceForm(final String formName, final long destinationPageId, final String sourcePageIdString) {

        if (sourcePageIdString == null) {
            return null;
        }

        long sourcePageId;
        try {
            sourcePageId = Long.parseLong(sourcePageIdString);
        } catch (NumberFormatException err) {
            return null;
        }

        // not a copy paste operation
        if (sourcePageId == destinationPageId) {
            return null;
        }

        return formsService.find(sourcePageId, formName);
    }

    /**
     * Returns null, an error text, or an expired text. The value "2015-10-31 13:01" matches the
     * first pattern and "2015-10-31" matches the second. Anything else gives the format message,
     * and a parsed date before now gives "This form has expired."
     */
    private String formExpiredMessage(final Map<String, String> parameters) {

        final String formExpriationDate = parameters.get("formExpriationDate");

        // Check to see if the expiration date is set
        if (formExpriationDate == null || formExpriationDate.trim().length() == 0) {
            return null;
        }

        // Try to parse the expiration date with this format: yyyy-MM-dd kk:mm
        Date date = Dates.parseDate("yyyy-MM-dd kk:mm", formExpriationDate);

        // Didn't match so now try: yyyy-MM-dd
        if (date == null) {
            date = Dates.parseDate("yyyy-MM-dd", formExpriationDate);
        }

        // Last try failed so display the format error message
        if (date == null) {

            // Escaped because the raw parameter is echoed back into the page HTML.
            final String escapedFormExpriationDate = StringEscapeUtils.escapeHtml4(formExpriationDate);

            return "EasyForm issue with Expiration Date:  Could not parse the expiration date: " + escapedFormExpriationDate + "  It needs to be in the format yyyy-MM-dd or yyyy-MM-dd kk:mm such as 2015-10-31 13:01";
        }

        // OK, we've got the expiration date
        if (Dates.isDateBeforeNow(date)) {
            return "This form has expired.";
        }

        return null;
    }

    /**
     * Walks every macro definition in the page body, remembering easy-form names in the order they
     * appear. The error is set once a name equal to formName is seen for the second time, so each
     * of two macros named "survey" renders the error. Duplicates of other names do not affect this
     * form.
     */
    private String detectMultipleFormsWithSameName(final String formName, final ConversionContext conversionContext) {

        final List<String> macroNames = new ArrayList<>();
        // A one-element array, so the lambda can change the message without assigning a local
        // variable.
        final String[] errorMessage = {""};

        try {

            xhtmlContent.handleMacroDefinitions(getContentEntityObject(conversionContext).getBodyAsString(), conversionContext, macroDefinition -> {
                if (macroDefinition.getName().equals("easy-form")) {
                    final Map<String, String> macroDefinitionParameters = macroDefinition.getParameters();
                    final String name = macroDefinitionParameters.get("name");
                    if ((name != null) && (name.length() > 0)) {
                        if (macroNames.contains(name) && (name.equals(formName))) {

                            final String escapedFormName = StringEscapeUtils.escapeHtml4(formName);

                            errorMessage[0] = "<div class=\"aui-message error\">\n" +
                                    "    <p class=\"title\">\n" +
                                    "        <span class=\"aui-icon icon-error\"></span>\n" +
                                    "        <strong>Multiple Easy Forms with the same name</strong>\n" +
                                    "    </p>\n" +
                                    "    <p>There can be only one Easy Forms per page with the name: <strong>" + escapedFormName + "</strong></p>\n" +
                                    "</div>";
                        }
                    }
                    // Names are recorded even when null or empty; those never trigger the error,
                    // because the check requires a non-empty name.
                    macroNames.add(name);
                }
            });
        } catch (XhtmlException e) {
            // On a parse failure the check is skipped and null is returned, so the form still
            // renders.
            LOGGER.warn("Error detecting multiple forms", e);
        }
        if (errorMessage[0].length() > 0) {
            return errorMessage[0];
        }
        return null;
    }

    /**
     * Sets source-page-id to the latest version id on each macro definition the callback receives.
     * The body is written back only when the rewritten text differs.
     */
    private void updateMacroParams(ConversionContext conversionContext, ContentEntityObject contentEntityObject) {

        String body = conversionContext.getEntity().getBodyAsString();

        try {
            String updatedBody = xhtmlContent.updateMacroDefinitions(body, new DefaultConversionContext(conversionContext.getRenderContext()), macroDefinition -> {

                long latestVersionContentId = contentEntityObject.getLatestVersionId();
                String latestVersionContentIdStr = Long.toString(latestVersionContentId);
                Map<String, String> oldMacroDefinitionParameters = macroDefinition.getParameters();

                // check if param already matches latestVersionId
                if (latestVersionContentIdStr.equals(macroDefinition.getParameter(SOURCE_PAGE_ID_PARAM))) {
                    return macroDefinition;
                }

                // A zero id is never written, so the parameter keeps any earlier value.
                if(latestVersionContentId != 0L){
                    // set the source page id in both the string and the typed parameters

                    macroDefinition.setParameter(SOURCE_PAGE_ID_PARAM, latestVersionContentIdStr);
                    // Both the string and the typed parameter maps are updated so the two views of
                    // the definition agree.
                    oldMacroDefinitionParameters.put(SOURCE_PAGE_ID_PARAM, latestVersionContentIdStr);
                    macroDefinition.setParameters(oldMacroDefinitionParameters);

                    Map<String, Object> macroDefinitionParameters = macroDefinition.getTypedParameters();
                    macroDefinitionParameters.put(SOURCE_PAGE_ID_PARAM, latestVersionContentIdStr);
                    macroDefinition.setTypedParameters(macroDefinitionParameters);
                }

                return macroDefinition;

            });

            // Skips setBodyAsString when nothing changed.
            if (!body.equals(updatedBody)) {
                contentEntityObject.setBodyAsString(updatedBody);
            }

        } catch (XhtmlException e) {
            LOGGER.error("Exception updating macro definition: ", e);
        } catch (Throwable e) {
            LOGGER.error("Exception updating macro definition/params: ", e);
        }

    }

    /**
     * NONE: the macro takes no body; all its settings come from parameters.
     */
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    /**
     * INLINE output type.
     */
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }
}
