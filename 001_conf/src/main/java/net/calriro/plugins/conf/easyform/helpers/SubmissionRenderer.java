/*
 * Turns a one-row report into an HTML fragment: each field of the row is paired with the title of
 * its column, the field's values are joined, and the title/value pairs are handed to a named
 * template. SubmissionMessage uses it to append a submission's data to a notification body.
 */
package net.calriro.plugins.conf.easyform.helpers;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import net.calriro.plugins.conf.easyform.reports.Column;
import net.calriro.plugins.conf.easyform.reports.Field;
import net.calriro.plugins.conf.easyform.reports.Report;
import net.calriro.plugins.conf.easyform.reports.Row;
import net.calriro.plugins.conf.util.TemplateRendererUtil;

public class SubmissionRenderer  {

    private final String templateName;
    private final TemplateRendererUtil templateRendererUtil;

    public SubmissionRenderer(String templateName) {
        this.templateName = templateName;
        this.templateRendererUtil = new TemplateRendererUtil("easyform");
    }

    /**
     * Fails fast unless the report has exactly one row, because the output describes a single
     * submission.
     */
    public String render(Report submissionReport) {
        List<Row> rows = submissionReport.getRows();
        if (rows.size() != 1) {
            throw new RuntimeException("A submission message can only be generated from a report with a single row");
        }
        Row row = rows.get(0);
        // Columns are indexed by uid so each field can find its title; uniqueIndex rejects two
        // columns with the same uid.
        final Map<String, Column> columns = Maps.uniqueIndex(submissionReport.getColumns(), new Function<Column, String>() {
            @Override
            public String apply(Column column) {
                return column.getUid();
            }
        });
        // Lists.transform returns a lazy view, so the column lookup and any missing-column
        // exception run when the template iterates the rows, not here.
        List<TableRow> tableRows = Lists.transform(row.getFields(), new Function<Field, TableRow>() {
            @Override
            public TableRow apply(Field field) {
                Column column = columns.get(field.getUid());
                if (column == null) {
                    throw new RuntimeException("Column not found for field uid " + field.getUid());
                }
                String title = column.getTitle();
                // A multi-valued field becomes one string; for example, values a and b give "a,
                // b".
                String value = Joiner.on(", ").join(field.getValues());
                return new TableRow(title, value);
            }
        });

        Map<String, Object> context = Maps.newHashMap();
        context.put("rows", tableRows);
        return templateRendererUtil.render(templateName, context);
    }

    public static class TableRow {

        private final String title;
        private final String value;

        public TableRow(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }

}
