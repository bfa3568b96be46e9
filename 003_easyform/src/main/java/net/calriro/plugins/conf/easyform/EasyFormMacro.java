/*
 * Renders the EasyForm macro: it returns early with a license, expiry or duplicate-name message,
 * otherwise reads the macro parameters and finds, copies or creates the stored form for this page
 * and form name. That form's id, its Base64 descriptor and the display and notification settings
 * go into a render context, which is rendered through the "form-macro" template. The notification
 * lists are first normalised by getUsersKeys and getEmailsOrGroups, and getSourceForm picks a form
 * on another page to copy settings from. For single-submit forms, the user's earlier submission
 * sets the shown date and can prefill the form.
 */
package net.calriro.plugins.conf.easyform;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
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
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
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
 * Macro for EasyForm.
 */
public class EasyFormMacro extends EasyFormBaseMacro {

	/**
	 * Macro parameter holding the id of another page whose same-named form supplies the settings
	 * when this page has no form yet.
	 */
	public static final String SOURCE_PAGE_ID_PARAM = "source-page-id";

	/**
	 * Used both to split the notification parameters and to join the normalised values before they
	 * are stored.
	 */
	public static final String SEPARATOR = ",";

	private static final Logger LOGGER = LoggerFactory.getLogger(EasyFormMacro.class);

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
		// Every service except xhtmlContent goes to the base class, which supplies the license
		// check, rendering and the shared services used below.
		super(formsService, submissionsService, pageManager, permissionsService, licenseManager,
			userAccessor, usersService, formatSettingsManager, localeManager, easyFormsPluginService,
			spaceManager, configurationService, timeZoneManager, i18nResolver);

		this.xhtmlContent = xhtmlContent;
	}

	@Override
	public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext)
			throws MacroExecutionException {

		// A non-empty message means the license check failed, and that message is rendered in
		// place of the form.
		String licenseMessage = doLicenseCheck();
		if( licenseMessage.length() > 0 ){
			return licenseMessage;
		}

		// A non-null message replaces the form, so an expired form is never created or updated
		// here.
		String expiredMessage = formExpiredMessage(parameters);
		if ( expiredMessage != null) {
			return expiredMessage;
		}

		String formName = parameters.get("name");
		formName = (formName != null) ? formName : "";
		// Logging only: rendering goes on with an empty name. A whitespace-only name is not logged
		// because trimming happens after this check.
		if (StringUtils.isEmpty(formName)) LOGGER.error("Form name parameter is required");
		formName = formName.trim();

		// Runs on the trimmed name, before any form is created, so a duplicate name stores
		// nothing.
		String multipleFormsError = detectMultipleFormsWithSameName(formName, conversionContext);
		if ( multipleFormsError != null ){
			return multipleFormsError;
		}

		Map<String, Object> context = createRenderContext( conversionContext );
		ContentEntityObject entity = conversionContext.getEntity();
		// The form is keyed by the page id, so rendering cannot continue without an entity and
		// fails the macro instead of returning a message.
		if( entity == null ) { throw new MacroExecutionException( "ConversionContext entity missing" ); }
		long latestVersionPageId = entity.getLatestVersionId();

		String formTitle = parameters.get("title");
		formTitle = (formTitle != null) ? formTitle : "";
		formTitle = formTitle.trim();

		String formSize = parameters.get("size");

		// parseBoolean is true only for "true" in any case; a missing parameter gives false. The
		// same holds for the other flags below.
		final boolean isTopLabel = Boolean.parseBoolean( parameters.get( "top-label" ) );
		context.put("isTopLabel", isTopLabel );

		String submitResponse = parameters.get("submitResponse");
		// The default text is used only when the parameter is absent; an empty value is kept as it
		// is.
		submitResponse = submitResponse != null ? submitResponse : "Thank you for your response!\n";

		String submitButtonCustomLabel = parameters.get("submitButtonLabel");

		boolean reportsUnrestricted = Boolean.parseBoolean( parameters.get("reports-unrestricted") );

		String userEmail = "";

		// Get the logged-in user's unique key (or a blank key if not logged-in)
		TimeZone tz;
		String userKey;
		ArtemisUser user = usersService.getArtemisUser();
		// A user counts as logged in only when both the wrapper and its inner user exist;
		// otherwise the key is empty and the server default time zone is used.
		if (user != null && user.getUser() != null) {
			userKey = user.getUniqueUserId();
			tz = user.getTimeZone();
			userEmail = user.getUser().getEmail();
		}
		else {
			userKey = "";
			tz = TimeZone.getDefault();
		}

		context.put("currentUserEmail", userEmail);

		DateFormatter dateTimeFormatter = new DateFormatter(tz, formatSettingsManager, localeManager);
		// Defaults to the current time in the user's zone, and is replaced below by the date of
		// the user's earlier submission if one is found.
		context.put( "submissionDateTimeFormatted", new Dates(dateTimeFormatter).format( new Date().getTime() ) );

		// Find the form by page ID and form name (if it exists)
		boolean isSingleSubmit = Boolean.parseBoolean( parameters.get("single-submit") );
		boolean isSingleSubmitEditable = Boolean.parseBoolean( parameters.get("single-submit-editable") );

		// A null result means no form has been stored yet for this page id and name.
		Form form = formsService.find(latestVersionPageId, formName);

		final boolean isAnonymous = Boolean.parseBoolean( parameters.get("anonymous-form") );
		final String notifyUserKeys = getUsersKeys(parameters.get("users"));
		final String notifyGroups = getEmailsOrGroups(parameters.get("groups"));
		final String notifyEmails = getEmailsOrGroups(parameters.get("emails"));

		final Configuration configuration = configurationService.get();
		boolean allowFormNotificationConfig = configuration.isAllowFormNotificationConfiguration();

		// Show a warning if notifications are set on the form but form notification configuration is not allowed
		boolean showNotificationConfigWarning = false;
		// The warning appears only when global settings forbid per-form notifications and at least
		// one list is non-empty; the lists are still passed to create or update.
		if (!allowFormNotificationConfig) {
			if (!StringUtils.isEmpty(notifyUserKeys) ||
					!StringUtils.isEmpty(notifyGroups) ||
					!StringUtils.isEmpty(notifyEmails)) {

				showNotificationConfigWarning = true;
			}
		}

		// If the form exists, update it (just in case something changed)
		if (form == null) {
			// Try to find a source form
			String sourcePageIdStr = parameters.get(SOURCE_PAGE_ID_PARAM);
			// A source form is found only when source-page-id is a number other than this page's
			// id and that page has a form with the same name.
			Form sourceForm = getSourceForm(formName, latestVersionPageId, sourcePageIdStr);

			if (sourceForm != null) {
				// copy settings from the source form
				form = formsService.copy(sourceForm, formName, latestVersionPageId, formTitle, userKey,
						reportsUnrestricted, isAnonymous, notifyUserKeys, notifyGroups, notifyEmails);
			} else {
				// create the form from scratch
				form = formsService.create(formName, latestVersionPageId, formTitle, userKey, reportsUnrestricted,
						isAnonymous, notifyUserKeys, notifyGroups, notifyEmails);
			}
		}
		else {
			// An existing form is rewritten from the current parameters on every render, so
			// parameter edits take effect the next time the page is viewed.
			formsService.update(
					form,
					userKey,
					formName,
					formTitle,
					reportsUnrestricted,
					isAnonymous,
					notifyUserKeys,
					notifyGroups,
					notifyEmails);
		}

		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		// Outside a servlet request the thread-local request is null and reqRemoteUser is left out
		// of the context.
		if (null != request)
		{
			String reqRemoteUser = request.getRemoteUser();
			context.put("reqRemoteUser", reqRemoteUser );
		}

		// Set up the render context
		int formId = form.getID();
		context.put("formId", formId);
		context.put("formTitle", formTitle );
		context.put("submitResponse", submitResponse );
		context.put("submitButtonCustomLabel", submitButtonCustomLabel );
		context.put("formSize", formSize );
		// The descriptor is Base64-encoded before it goes into the template.
		String formDescriptorEncoded = Codecs.encodeBase64(form.getDescriptor());

		context.put("formDescriptor", formDescriptorEncoded );
		context.put("isSingleSubmit", isSingleSubmit );
		context.put("isSingleSubmitEditable", isSingleSubmitEditable );
		context.put("isRegexValidationEnabled", configuration.isRegexValidationEnabled());
		context.put("maxGroupsInGroupSearchResults", configuration.getMaxGroupsInGroupSearchResults());
		// Taken from the time zone manager, separately from the tz chosen above for formatting
		// dates.
		context.put("userTimeZone", timeZoneManager.getUserTimeZone().getID());
		context.put("showNotificationConfigWarning", showNotificationConfigWarning);

		// If this form can only be submitted once check the existance of submission.
		boolean hasSubmittedPreviously = false;
		// Checked only for single-submit forms and a non-null user wrapper; anonymous viewers
		// never see a previous submission.
		if (isSingleSubmit && user != null) {
			Submission userSubmission = submissionsService.findUserSubmission(form, userKey);
			if (userSubmission != null) {
				hasSubmittedPreviously = true;
				// The shown date becomes the submission's last update time, in the user's zone.
				dateTimeFormatter = new DateFormatter(user.getTimeZone(), formatSettingsManager, localeManager);
				context.put("submissionDateTimeFormatted", new Dates(dateTimeFormatter).format(userSubmission.getUpdated()));

				// if the user has submitted previously and can edit their response fill in the data
				if (isSingleSubmitEditable) {
					// Builds a report over this one submission so its values can prefill the form
					// for editing.
					Report submissionReport = Report.createForSingleSubmission(form, userSubmission, submissionsService,
						usersService, easyFormsPluginService, i18nResolver);

					String submissionJson;
					try {
						// Only the first page of the report becomes JSON, which is Base64-encoded
						// like the descriptor. Any IOException is wrapped so the macro fails.
						submissionJson = Reports.firstPageToJson(form, submissionReport, submissionsService,
							usersService,  easyFormsPluginService, i18nResolver);
                        context.put("submissionReport", Codecs.encodeBase64(submissionJson) );
					}
					catch (IOException e) {
						throw new MacroExecutionException(e);
					}

					// Passed along with the prefill data so the template can refer to the
					// submission being edited.
					context.put("prevSubmissionId", userSubmission.getID() );
				}
			}
		}
		// Always set; false unless single-submit is on, a user is present and a stored submission
		// was found.
		context.put("hasSubmittedPreviously", hasSubmittedPreviously);

        // Runs after the form is stored and the context is filled, just before rendering.
        updateMacroParams( conversionContext, conversionContext.getEntity(), parameters );

		// Render the macro
		return render("form-macro", context);
	}

	private String getUsersKeys(String users) {
		// Blank or missing input gives an empty string, which counts as no user notifications in
		// the warning check.
		if (StringUtils.isBlank(users)) return "";
		// Each comma piece is looked up untrimmed, and blank lookup results are dropped. For
		// example "alice,ghost" gives only alice's key if ghost resolves to null or blank.
		return Stream.of(users.split(SEPARATOR))
				.map(usersService::getUserKey)
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.joining(SEPARATOR));
	}

	private String getEmailsOrGroups(String emailsOrGroups) {
		// Blank or missing input gives an empty string.
		if (StringUtils.isBlank(emailsOrGroups)) return "";
		// Pieces are trimmed and empty ones are dropped, e.g. " g1 , ,g2 " becomes "g1,g2".
		return Stream.of(emailsOrGroups.split(SEPARATOR))
				.map(StringUtils::trimToNull)
				.filter(Objects::nonNull)
				.collect(Collectors.joining(SEPARATOR));
	}

	private Form getSourceForm(String formName, long destinationPageId, String sourcePageIdString) {
		// No parameter means there is nothing to copy from, so the form is created from scratch.
		if (sourcePageIdString == null) return null;
		long sourcePageId;

		try {
			// A non-numeric id is ignored by returning null rather than failing the render.
			sourcePageId = Long.parseLong(sourcePageIdString);
		}
		catch (NumberFormatException err) {
			return null;
		}

		// Copying from the same page is skipped; the lookup may still return null if the other
		// page has no form with this name.
		if (sourcePageId == destinationPageId) return null;

		// A source-page-id is specified and it isn't the current page ID. Try to retrieve the
		// form from that page.
		return formsService.find(sourcePageId, formName);
	}
}
