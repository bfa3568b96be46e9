/*
 * Renders a Confluence macro that shows a report of one form's submissions. It resolves the page
 * or blog post named by the "page" parameter, finds the named form on it and checks that the
 * viewer may see its report, rendering the "error" template if any step fails. It then compares
 * the submission count with a limit to choose client-side or server-side pagination. The first
 * report page is turned into JSON, Base64-encoded and put into the render context along with
 * display settings, and then rendered with the "report-macro" template. For PDF output it returns
 * a static placeholder instead.
 */
package net.calriro.plugins.conf.easyform;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.helpers.EasyFormsUtil;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Reports;
import net.calriro.plugins.conf.easyform.service.EasyFormReportService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Codecs;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services such as formsService, permissionsService and i18nResolver, and the helpers
 * doLicenseCheck, createRenderContext and render, are inherited from EasyFormBaseMacro.
 */
public class EasyFormReportMacro extends EasyFormBaseMacro {
	private static final Logger LOGGER = LoggerFactory.getLogger(EasyFormReportMacro.class);
	/**
	 * Kept as a string because recordsPerPage goes into the render context unparsed.
	 */
	private static final String RECORDS_PER_PAGE_DEFAULT = "10";
	/**
	 * Also parsed directly as the fallback limit when the macro parameter is not a valid integer.
	 */
	private static final String MAX_ROWS_FOR_CLIENT_SIDE_PAGINATION_DEFAULT = "10000";
	private static final String HEIGHT_DEFAULT = "400";
	private static final boolean SCROLL_COLLAPSE_DEFAULT = true;

	private final EasyFormReportService easyFormReportService;

	public EasyFormReportMacro(FormsService formsService, SubmissionsService submissionsService, EasyFormReportService easyFormReportService, PageManager pageManager, PermissionsService permissionsService, PluginLicenseManager licenseManager, UserAccessor userAccessor, UsersService usersService,
							   FormatSettingsManager formatSettingsManager, LocaleManager localeManager, EasyFormsPluginService pluginService, SpaceManager spaceManager, ConfigurationService configurationService, TimeZoneManager timeZoneManager, I18nResolver i18nResolver) {

		super(formsService, submissionsService, pageManager, permissionsService, licenseManager, userAccessor, usersService, 
				formatSettingsManager, localeManager, pluginService, spaceManager, configurationService, timeZoneManager, i18nResolver);

		this.easyFormReportService = easyFormReportService;
	}

	/**
	 * Returns either the report HTML, an error fragment, a license message or a PDF placeholder.
	 */
	@Override
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
		LOGGER.debug("Executing Easy Form Report macro");

		// Validate the license
		String licenseMessage = doLicenseCheck();
		// A non-empty license message replaces all report output.
		if (!StringUtils.isEmpty(licenseMessage)) {
			return licenseMessage;
		}

		Map<String, Object> context = createRenderContext(conversionContext);

		String pageParam = parameters.get("page").trim();
		String formName = parameters.get("name").trim();

		String pageTitle = pageParam;
		String thisSpaceKey = conversionContext.getSpaceKey();
		String spaceKey;
		// With a space prefix, "DOC:Release: notes" splits into three parts, so spaceKey is "DOC"
		// and the substring after the first colon gives the title "Release: notes", keeping any
		// later colons.
		String[] splittedPageName = pageParam.split(":");
		if (splittedPageName.length > 1) {
			spaceKey = pageParam.split(":")[0];
			pageTitle = pageParam.substring(spaceKey.length() + 1);
		} else {
			// No space prefix given, look in the current space
			spaceKey = thisSpaceKey;
		}

		// A page is tried before a blog post; note that getBlogPost takes the title before the
		// space key.
		ContentEntityObject contentEntityObject = EasyFormsUtil.getPage(spaceKey, pageTitle, pageManager);

		if (contentEntityObject == null) {
			contentEntityObject = EasyFormsUtil.getBlogPost(pageTitle, spaceKey, pageManager);
		}

		// This covers titles that contain a colon but no space prefix: "Q3: Budget" was first
		// looked up as title " Budget" in space "Q3", and is now looked up whole in the current
		// space.
		if (contentEntityObject == null) {
			// One last try: use the whole parameter as a title in the current space
			contentEntityObject = EasyFormsUtil.getPage(thisSpaceKey, pageParam, pageManager);

			if (contentEntityObject == null) {
				contentEntityObject = EasyFormsUtil.getBlogPost(pageParam, thisSpaceKey, pageManager);
			}
		}

		if (contentEntityObject == null) {
			context.put("error", i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.report.form.page.not.found"));
			return render("error", context);
		}

		// The form is looked up by content id and name, so forms with the same name on different
		// pages are distinct.
		Form form = formsService.find(contentEntityObject.getId(), formName);
		if (form == null) {
			context.put("error", i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.report.form.not.found"));
			return render("error", context);
		}

		boolean hasPermissionsForReport = permissionsService.isReportViewable(form, contentEntityObject);

		if (!hasPermissionsForReport) {
			context.put("error", i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.report.you.do.not.have.access"));
			return render("error", context);
		}
		
		final int formId = form.getID();
		LOGGER.debug("Executing Easy Form Report macro for form: {}", formId);
		
		// Not validated as a number; any non-blank value is passed to the template as given.
		String recordsPerPageStr = parameters.get("recordsPerPage");
		if (StringUtils.isBlank(recordsPerPageStr)) {
			recordsPerPageStr = RECORDS_PER_PAGE_DEFAULT;
		}

		// A missing value, or any value other than a case-insensitive "true", gives false.
		boolean hideUsersParam = Boolean.parseBoolean(parameters.get("hideUser"));


		final String maxRowsForClientSidePaginationParam = "maxRowsForClientSidePagination";
		String maxRowsForClientSidePaginationStr = parameters.get(maxRowsForClientSidePaginationParam);
		if (StringUtils.isBlank(maxRowsForClientSidePaginationStr)) {
			maxRowsForClientSidePaginationStr = MAX_ROWS_FOR_CLIENT_SIDE_PAGINATION_DEFAULT;
		}
		
        // Starts at the default so a value that fails to parse leaves 10000 in place.
        int maxRowsForClientSidePagination = Integer.parseInt(MAX_ROWS_FOR_CLIENT_SIDE_PAGINATION_DEFAULT);
        try {
        	maxRowsForClientSidePagination = Integer.parseInt(maxRowsForClientSidePaginationStr);
        }
        catch (NumberFormatException e) {
        	LOGGER.error("Invalid maxRowsForClientSidePagination parameter, using default");
        }
		
		int numSubmissions = submissionsService.count(formId);
		boolean useClientSidePagination;
		// The limit is inclusive: 10000 submissions with the default limit use client-side
		// pagination, and 10001 use server-side. With a limit of 0, only a form with no
		// submissions uses client-side.
		if (numSubmissions <= maxRowsForClientSidePagination) {
			useClientSidePagination = true;
			LOGGER.debug("numSubmissions {} is less than or equal to the limit {}, using client-side pagination in the easy form report", numSubmissions, maxRowsForClientSidePagination);
		}
		else {
			useClientSidePagination = false;
			LOGGER.debug("numSubmissions {} is greater than the limit {}, using server-side pagination in the easy form report", numSubmissions, maxRowsForClientSidePagination);
		}
		
		Report reportPage = null;
		if (useClientSidePagination) {
			// If using client-side pagination, simply fetch all records
			reportPage = easyFormReportService.getReportPage(0, 0, null, -1, null, null, hideUsersParam, form);
		}
		else {
			// If using server-side pagination, fetch only one record to render the initialization JSON data, without any rows
			reportPage = easyFormReportService.getReportPage(0, 1, null, -1, null, null, hideUsersParam, form);
			// One row is fetched but then dropped, so the embedded JSON carries no submission rows
			// in server-side mode.
			reportPage.setRows(new ArrayList<>());
		}
		
		String reportPageJson;
		try {
			// An IOException while building the JSON is rethrown as a MacroExecutionException, so
			// no partial report is rendered.
			reportPageJson = Reports.firstPageToJson(form, reportPage, submissionsService, usersService, easyFormsPluginService, i18nResolver);
		} catch (IOException e) {
			throw new MacroExecutionException(e);
		}
		
		context.put("formId", formId);
		context.put("hideUsers", hideUsersParam);
		context.put("recordsPerPage", recordsPerPageStr);
		context.put("useClientSidePagination", useClientSidePagination);
		
		String height = parameters.get("height");
		// A null or empty height falls back to "400"; other values are passed on unchecked.
		context.put("height", !StringUtils.isEmpty(height) ? height : HEIGHT_DEFAULT);
		
        String scrollCollapseStr = parameters.get("scrollCollapse");
        boolean scrollCollapse;
        // An absent or empty value gives true. Otherwise the match is case-sensitive, so only
        // "true" enables collapsing and "TRUE" or "yes" disables it.
        if (StringUtils.isEmpty(scrollCollapseStr)) {
        	scrollCollapse = SCROLL_COLLAPSE_DEFAULT;
        }
        else {
        	scrollCollapse = Boolean.TRUE.toString().equals(scrollCollapseStr);
        }
        context.put("scrollCollapse", scrollCollapse);		
		
		String formTitle = form.getTitle();
		context.put("formTitle", formTitle);

		// The template receives the JSON as Base64 text, not as raw JSON.
		context.put("reportPage", Codecs.encodeBase64(reportPageJson));
		
		final String shouldProhibitReportDeleteSubmissionsParam = "shouldProhibitReportDeleteSubmissions";
        // Same case-sensitive check: only the exact string "true" turns the macro-level
        // prohibition on.
        final boolean shouldProhibitReportDeleteSubmissions = Boolean.TRUE.toString().equals(parameters.get(shouldProhibitReportDeleteSubmissionsParam));
        
        // We will prohibit deleting of submissions if:
        // A) It is globally configured to prohibit deleting (this is the global setting, that supersedes the individual easy form report macro setting)
        // OR
        // B) The parameter set in the macro is set to true
        context.put("isProhibitReportDeleteSubmissions", configurationService.isProhibitReportDeleteSubmissions() || shouldProhibitReportDeleteSubmissions);
		 
		 // If we are exporting to PDF, put a placeholder text, we can not display dynamic data
		 if (ConversionContextOutputType.PDF.value().equalsIgnoreCase(conversionContext.getOutputType())) {

		     // The PDF check comes after the lookups and permission checks, so a missing form or
		     // denied access still yields the error template in PDF. The title is HTML-escaped
		     // because the placeholder is joined into raw HTML.
		     String escapedFormTitle = StringEscapeUtils.escapeHtml4(formTitle);		
             String easyFormReportMacroPlaceholderText = i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.easy-form-report.placeholder", escapedFormTitle);

             // The fragment is returned directly and is not passed through the render templates.
             String pdfPlaceholderText = "<div>" + easyFormReportMacroPlaceholderText + "</div>";
		     return pdfPlaceholderText;
		 }
		
		// Reached only for non-PDF output; the context now holds every key the report template
		// reads.
		LOGGER.debug("Rendering Easy Form Report macro for form: {}", formId);
		return render("report-macro", context);
	}

	/**
	 * The macro takes no body; the body argument of execute is ignored.
	 */
	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	/**
	 * Inline output lets the macro sit within surrounding content.
	 */
	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
