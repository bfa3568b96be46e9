/*
 * Serves form reports. The data-table call looks up the form by id and refuses with 403 when it is
 * missing or not viewable. Otherwise it builds one page of submissions into a report, optionally
 * blanks user identities, and serializes the transformed table as JSON.
 * shouldProhibitReportDeleteSubmissions decides whether rows may offer deletion. It checks the
 * global setting first, then the report macro stored in the page body.
 */
package net.calriro.plugins.conf.easyform.service.impl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.PagedResultSet;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Row;
import net.calriro.plugins.conf.easyform.service.EasyFormReportService;
import net.calriro.plugins.conf.easyform.service.dto.EasyFormReportDataTableDTO;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.BooleanUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EasyFormReportServiceImpl implements EasyFormReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EasyFormReportServiceImpl.class);

    private final ConfigurationService configurationService;
    private final PageManager pageManager;
    private final FormsService formsService;
    private final SubmissionsService submissionsService;
    private final UsersService usersService;
    private final PermissionsService permissionsService;
    private final EasyFormsPluginService easyFormsPluginService;
    private final I18nResolver i18nResolver;

    public EasyFormReportServiceImpl(ConfigurationService configurationService,
                                     PageManager pageManager,
                                     FormsService formsService,
                                     SubmissionsService submissionsService,
                                     UsersService usersService,
                                     PermissionsService permissionsService,
                                     EasyFormsPluginService easyFormsPluginService, I18nResolver i18nResolver) {
        this.configurationService = configurationService;
        this.pageManager = pageManager;
        this.formsService = formsService;
        this.submissionsService = submissionsService;
        this.usersService = usersService;
        this.permissionsService = permissionsService;
        this.easyFormsPluginService = easyFormsPluginService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public Response getResponseForEasyFormsReportDataTable(int draw, int offset, int limit, String orderDir, int orderColumn, String orderUid, String search, boolean hideUsers, boolean prohibitReportDeleteSubmissions, int formId) {

        Form form = formsService.find(formId);
        // A missing form answers 403 just like an unviewable one, so the response does not tell
        // the two cases apart.
        if (form == null) {
            LOGGER.warn("Did not get report for datatable, could not find form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (!permissionsService.isReportViewable(form)) {
            LOGGER.warn("Did not get report for datatable, could not view form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Paging, sort and search values are passed straight into the submissions query. The
        // permission check above has to come first, because getReportPage itself checks nothing.
        Report reportPage = getReportPage(offset, limit, orderDir, orderColumn, orderUid, search, hideUsers, form);

        EasyFormReportDataTableDTO dto = EasyFormReportDataTableDTO.transform(reportPage, prohibitReportDeleteSubmissions, draw, usersService, permissionsService, i18nResolver);

        Gson gson = new GsonBuilder().create();
        String serializedJsonResponse = gson.toJson(dto);
        return Response.ok(serializedJsonResponse).build();
    }

    @Override
    public Report getReportPage(int offset, int limit, String orderDir, int orderColumn, String orderUid, String search, boolean hideUsers, Form form) {
        PagedResultSet<Submission> submissions = submissionsService.find(form.getID(), offset, limit, orderDir, orderColumn, orderUid, search);
        Report reportPage = Report.create(form, submissions, usersService, easyFormsPluginService, submissionsService, i18nResolver);
        // Hiding runs after the report is built, so it overwrites the user of every loaded row
        // rather than leaving users out of the query.
        if (hideUsers) {
            hideUsersInReport(reportPage);
        }
        return reportPage;
    }

    @Override
    public boolean shouldProhibitReportDeleteSubmissions(int pageId, int position) {

        // Any doubt resolves to prohibiting: the global setting, a missing page and an
        // out-of-range position all return true.
        if (this.configurationService.isProhibitReportDeleteSubmissions())
            return true;

        Page page = this.pageManager.getPage(pageId);
        if (page == null) {
            LOGGER.error("Page[id={}] is not found, shouldProhibitReportDeleteSubmissions will be set as true", pageId);
            return true;
        }

        // The page's stored body is parsed as an HTML fragment and searched for elements whose
        // ac:name is easy-form-report, in document order.
        Document document = Jsoup.parseBodyFragment(page.getBodyAsString());
        Elements elements = document.getElementsByAttributeValue("ac:name", "easy-form-report");

        // position is 1-based. With two report macros on the page, 1 and 2 select them, while 0 or
        // 3 return true.
        if (position < 1 || position > elements.size()) {
            LOGGER.error("Seems wrong path param 'position' was used: {}, shouldProhibitReportDeleteSubmissions will be set as true", position);
            return true;
        }

        Element easyFormReportElement = elements.get(position - 1);
        // Only the first nested element named shouldProhibitReportDeleteSubmissions inside the
        // chosen macro is read.
        Element shouldProhibitReportDeleteSubmissionsElement = easyFormReportElement.getElementsByAttributeValue("ac:name", "shouldProhibitReportDeleteSubmissions").first();

        // A missing element means deletion is allowed. Otherwise its text goes through
        // BooleanUtils.toBoolean, so values such as "true", "yes" or "on" in any case prohibit
        // deletion and other text allows it.
        return shouldProhibitReportDeleteSubmissionsElement != null && BooleanUtils.toBoolean(shouldProhibitReportDeleteSubmissionsElement.text());
    }

    /**
     * Each row loses its user key and gets "-" as its name. Because "-" is not blank, the table
     * shows it instead of the anonymous label.
     */
    private void hideUsersInReport(Report report) {
        List<Row> rows = report.getRows();
        for (Row row : rows) {
            row.setUserKey(null);
            row.setUserName("-");
        }
    }

}
