/*
 * Declares the report operations: building one page of a form's submissions, answering a
 * data-table request for a form by id, and deciding whether a report may offer row deletion.
 */
package net.calriro.plugins.conf.easyform.service;

import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.reports.Report;

public interface EasyFormReportService {
    Report getReportPage(int offset, int limit, String orderDir, int orderColumn, String orderUid, String search, boolean hideUsers, Form form);

    Response getResponseForEasyFormsReportDataTable(int draw, int offset, int limit, String orderDir, int orderColumn, String orderUid, String search, boolean hideUsers, boolean prohibitReportDeleteSubmissions, int formId);

    boolean shouldProhibitReportDeleteSubmissions(int pageId, int position);
}
