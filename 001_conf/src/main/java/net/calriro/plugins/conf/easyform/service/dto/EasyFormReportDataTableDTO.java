/*
 * Builds the JSON body a DataTables client reads for a form report: the draw echo, total and
 * filtered row counts, and a grid of HTML cell strings. transform walks each report row and
 * escapes every field value. It turns website and email values into links, joins multi-value
 * fields, then appends created, updated and user cells, plus a delete action cell when allowed.
 * Gson serializes the instance by its fields, with the row grid named data.
 */
package net.calriro.plugins.conf.easyform.service.dto;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Joiner;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.reports.Column;
import net.calriro.plugins.conf.easyform.reports.Field;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Row;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyFormReportDataTableDTO {

    private static final Logger LOGGER = LoggerFactory.getLogger(EasyFormReportDataTableDTO.class);

    /**
     * draw is echoed back unchanged so the client can match a response to its request.
     */
    private int draw;
    private int recordsTotal;
    private int recordsFiltered;

    @SerializedName("data")
    private List<List<String>> data;

    public static EasyFormReportDataTableDTO transform(Report report, boolean prohibitReportDeleteSubmissions, int draw, UsersService usersService, PermissionsService permissionsService, I18nResolver i18nResolver) {

        EasyFormReportDataTableDTO dto = new EasyFormReportDataTableDTO();
        dto.setDraw(draw);
        dto.setRecordsTotal(report.getRowsTotal());
        dto.setRecordsFiltered(report.getRowsFiltered());

        List<Column> columns = report.getColumns();
        List<Row> rows = report.getRows();

        List<List<String>> rowsTransformedData = new ArrayList<>();
        String anonymousUsernameStr = i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.report.anonymous");
        String deleteStr = i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.report.delete");

        for (Row row : rows) {
            List<Field> fieldsInThisRow = row.getFields();

            if (fieldsInThisRow.size() != columns.size()) {
                // something is clearly wrong
                LOGGER.error("Report columns size {} does not match row fields size {}", columns.size(), fieldsInThisRow.size());
            }

            List<String> thisRowTransformedData = new ArrayList<>(fieldsInThisRow.size());
            // Loop bounds come from the row's own field list, and each field is paired with the
            // report column at the same index.
            for (int fieldIndex = 0; fieldIndex < fieldsInThisRow.size(); fieldIndex++) {
                Field field = fieldsInThisRow.get(fieldIndex);
                List<String> values = field.getValues();
                List<String> transformedValues = new ArrayList<>();
                for (String value : values) {
                    // by default escape all values which will be inserted in datatable html
                    // please be careful and escape explicitly after any modifications which add html to strings
                    String escapedVal = StringEscapeUtils.escapeHtml4(value);

                    // Field and column are matched by position. A differing uid is logged, but the
                    // column's type still decides how the value is rendered.
                    String uidFromField = field.getUid();
                    Column column = columns.get(fieldIndex);
                    String uidFromColumn = column.getUid();
                    if (uidFromField == null || !uidFromField.equals(uidFromColumn)) {
                        LOGGER.error("UID mismatch.  Field {}, Column {}", uidFromField, uidFromColumn);
                    }
                    String type = column.getType();
                    // A website value becomes a link opening a new tab only when isUrlSafe accepts
                    // the raw value; otherwise the escaped text is shown as plain text. The check
                    // runs on the unescaped value, while the link uses the escaped one.
                    if ("website".equals(type)) {
                        if (isUrlSafe(value)) {
                            escapedVal = "<a href=\"" + escapedVal + "\" target=\"_blank\">" + escapedVal + "</a>";
                        }
                    } else if ("email".equals(type)) {
                        // An email value is wrapped in a mailto link built from the escaped text.
                        escapedVal = "<a href=\"mailto:" + escapedVal + "\">" + escapedVal + "</a>";
                    }
                    transformedValues.add(escapedVal);
                }
                // datatables renders html contained in this value
                String transformedValue = Joiner.on(", ").join(transformedValues);
                // Each field becomes one cell: values [a, b] give "a, b", and a field with no
                // values gives an empty string.
                thisRowTransformedData.add(transformedValue);
            }
            // Created, updated and user cells follow the field cells in this fixed order. A row
            // with 4 fields therefore has 7 cells, or 8 when the delete cell is added.
            thisRowTransformedData.add(row.getCreated());
            thisRowTransformedData.add(row.getUpdated());

            // A blank user name shows the localized anonymous label; a user name is escaped like the values.
            if (StringUtils.isBlank(row.getUserName()))
                thisRowTransformedData.add(anonymousUsernameStr);
            else
                thisRowTransformedData.add(StringEscapeUtils.escapeHtml4(row.getUserName()));

            // The delete cell is added only when the report allows deletion and the viewer is
            // signed in. In read-only access mode it is plain text; otherwise it is a link whose
            // data-row-id carries the submission id.
            if (!prohibitReportDeleteSubmissions && !usersService.isCurrentUserAnonymous()) {
                String actionsValue;
                if (permissionsService.isReadOnlyAccessModeEnabled()) {
                    actionsValue = "<span>" + deleteStr + "</span>";
                } else {
                    actionsValue = "<a href=\"\" class=\"easyforms-row-delete\" data-row-id=\"" + row.getId() + "\">" + deleteStr + "</a>";
                }
                thisRowTransformedData.add(actionsValue);
            }

            rowsTransformedData.add(thisRowTransformedData);
        }
        dto.setData(rowsTransformedData);
        return dto;
    }

    /**
     * Rejects values starting with javascript:, vbscript: or data:, ignoring case, tabs and line
     * breaks, and leading spaces and control characters, as a browser reads a link; every other
     * value passes.
     */
    private static boolean isUrlSafe(String url) {
        // disallowed schemes
        String lowerCaseUrl = url.replaceAll("[\\t\\n\\r]", "").replaceFirst("^[\\x00-\\x20]+", "").toLowerCase();

        return !lowerCaseUrl.startsWith("javascript:")
            && !lowerCaseUrl.startsWith("vbscript:")
            && !lowerCaseUrl.startsWith("data:");
    }

    public int getDraw() {
        return draw;
    }

    public void setDraw(int draw) {
        this.draw = draw;
    }

    public int getRecordsTotal() {
        return recordsTotal;
    }

    public void setRecordsTotal(int recordsTotal) {
        this.recordsTotal = recordsTotal;
    }

    public int getRecordsFiltered() {
        return recordsFiltered;
    }

    public void setRecordsFiltered(int recordsFiltered) {
        this.recordsFiltered = recordsFiltered;
    }

    public List<List<String>> getData() {
        return data;
    }

    public void setData(List<List<String>> data) {
        this.data = data;
    }
}
