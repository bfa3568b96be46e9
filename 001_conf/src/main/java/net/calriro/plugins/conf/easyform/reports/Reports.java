package net.calriro.plugins.conf.easyform.reports;

import com.atlassian.confluence.content.render.xhtml.ConfluenceXmlOutputFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.PagedResultSet;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports marshal fully expanded report into export format (possibly streaming data).
 */
public final class Reports {

    private static final Logger LOGGER = LoggerFactory.getLogger(Reports.class);
    private static final String JSON_FILE_EXT = "json";
    private static final String XML_FILE_EXT = "xml";
    private static final String XLSX_FILE_EXT = "xlsx";
    private static final String CSV_FILE_EXT = "csv";
    private static final String DEFAULT_XLS_REPORT_TITLE = "Easy Form Report";
    /**
     * The streamed export always reports offset 0 here, whatever page offsets were fetched while
     * writing it.
     */
    private static final int ROWS_OFFSET = 0;
    /**
     * Written as-is into the JSON and XML headers, not taken from the fetched pages.
     */
    private static final int ROWS_LIMIT = 0;
    /**
     * Used both as the database page size and as the SXSSF in-memory row window. A page holding
     * exactly this many rows triggers another fetch. So 20 submissions cost three queries, the
     * last one returning no rows.
     */
    private static final int PAGE_SIZE_FOR_STREAMING = 10;

    /*
     * UTF-8 byte order mark.
     */
    private static final byte[] BOM_SEQUENCE = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    private Reports() {
    }

    /**
     * @param form
     * @param report
     *            report with all fields set
     * @param submissionsService
     * @param usersService
     * @param easyFormsPluginService
     * @param i18nResolver
     * @return the first page of the report as JSON
     * @throws IOException
     */
    public static String firstPageToJson(final Form form, final Report report, final SubmissionsService submissionsService,
            final UsersService usersService, final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver)
            throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With firstPageOnly true, only the rows already in the report are written and nothing
        // more is fetched.
        toJsonOneRowAtATime(form, report, out, submissionsService, usersService, easyFormsPluginService, i18nResolver, true);
        // Matches the UTF8 encoding the generator was created with.
        return new String(out.toByteArray(), "utf8");
    }

    /*
     * try-with-resources is useful for streaming.
     */
    private static void toJsonOneRowAtATime(final Form form, final Report report, final OutputStream out,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver, final boolean firstPageOnly)
            throws IOException {
        final JsonFactory jsonFactory = new JsonFactory();
        // Closing the generator flushes it and, by Jackson's default, also closes the target
        // stream.
        try (JsonGenerator jsonGenerator = jsonFactory.createGenerator(out, JsonEncoding.UTF8)) {
            // writeObject and writeObjectField need a codec to serialize Column and Row beans.
            // Without one, the generator only handles simple values.
            jsonGenerator.setCodec(new ObjectMapper());

            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("formId", report.getFormId());
            jsonGenerator.writeStringField("formName", report.getFormName());
            jsonGenerator.writeStringField("formTitle", report.getFormTitle());
            jsonGenerator.writeStringField("formCreated", report.getFormCreated());
            jsonGenerator.writeStringField("formUpdated", report.getFormUpdated());

            jsonGenerator.writeNumberField("pageId", report.getPageId());
            jsonGenerator.writeNumberField("rowsTotal", report.getRowsTotal());
            jsonGenerator.writeNumberField("rowsFiltered", report.getRowsFiltered());
            jsonGenerator.writeNumberField("rowsOffset", ROWS_OFFSET);
            jsonGenerator.writeNumberField("rowsLimit", ROWS_LIMIT);

            jsonGenerator.writeObjectField("columns", report.getColumns());
            writeJsonRows(form, report, jsonGenerator, submissionsService, usersService, easyFormsPluginService, i18nResolver,
                    firstPageOnly);
            jsonGenerator.writeEndObject();
        }
    }

    /*
     * Print the rows of this page and then iterate over following pages and print their rows too.
     */
    private static void writeJsonRows(final Form form, final Report report, final JsonGenerator jsonGenerator,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver, final boolean firstPageOnly)
            throws IOException {
        List<Row> rowsForThisPage = report.getRows();
        // The rows array is opened only for a report starting at offset 0. Callers pass the page
        // fetched at offset 0.
        if (isFirstPage(report)) {
            /*
             * Always need to start the rows array on the first page, but we might not have any rows to print (the results might be empty).
             */
            jsonGenerator.writeArrayFieldStart("rows");
            writeJsonRowsForThisPage(rowsForThisPage, jsonGenerator);
        }

        Report thisPageOfReport = report;
        // Stops after the given page when firstPageOnly is set. Otherwise it keeps going while the
        // last page was full.
        while (!firstPageOnly && reportCouldHaveMorePages(rowsForThisPage)) {
            // Pages follow each other by a fixed step: offsets 0, 10, 20 and so on.
            final int offset = thisPageOfReport.getRowsOffset() + PAGE_SIZE_FOR_STREAMING;

            /*
             * We need to do this for each page because otherwise we may run out of memory. This is getting a new page of report and
             * therefore hitting the database (for both the report and submission data). This manner should help avoid accidentally trying
             * to build a large 2D list in memory.
             */
            thisPageOfReport = getPageOfReport(offset, form, submissionsService, usersService, easyFormsPluginService, i18nResolver);

            /*
             * We keep rowsForThisPage in scope so that we will know when to stop making requests.
             */
            rowsForThisPage = thisPageOfReport.getRows();
            writeJsonRowsForThisPage(rowsForThisPage, jsonGenerator);
        }

        // Closes the rows array opened on the first page, after all pages have been written.
        jsonGenerator.writeEndArray();
    }

    private static void writeJsonRowsForThisPage(final List<Row> rowsForThisPage, final JsonGenerator jsonGenerator)
            throws IOException {
        // A null row list is treated like an empty page.
        if (rowsForThisPage != null) {
            for (final Row row : rowsForThisPage) {
                jsonGenerator.writeObject(row);
            }
        }
    }

    public static void toXmlOneRowAtATime(final Form form, final Report report, final OutputStream out,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver) throws IOException {
        final Marshaller marshaller;
        try {
            // Every class the marshaller writes must be listed in this context.
            final JAXBContext jaxbC = JAXBContext.newInstance(Report.class, Column.class, Row.class, Field.class);
            marshaller = jaxbC.createMarshaller();
            // Fragment mode stops the marshaller from starting a document of its own for each
            // column or row. The single document is started on xmlOut.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            final ConfluenceXmlOutputFactory xmlOutputFactory = new ConfluenceXmlOutputFactory(XMLOutputFactory.newInstance());
            final XMLStreamWriter xmlOut = xmlOutputFactory.createXMLStreamWriter(out);
            xmlOut.writeStartDocument();

            xmlOut.writeStartElement("report");

            xmlOut.writeStartElement("columns");
            for (final Column column : report.getColumns()) {
                marshaller.marshal(column, xmlOut);
            }
            xmlOut.writeEndElement(); // columns

            // Elements are written in alphabetical name order. This is why rows sit between pageId
            // and rowsFiltered.
            xmlOut.writeStartElement("formCreated");
            xmlOut.writeCharacters(report.getFormCreated());
            xmlOut.writeEndElement(); // formCreated

            xmlOut.writeStartElement("formId");
            xmlOut.writeCharacters(report.getFormId());
            xmlOut.writeEndElement(); // formId

            xmlOut.writeStartElement("formName");
            xmlOut.writeCharacters(report.getFormName());
            xmlOut.writeEndElement(); // formName

            xmlOut.writeStartElement("formTitle");
            // Only the title is mapped from null to empty text.
            xmlOut.writeCharacters(report.getFormTitle() == null ? "" : report.getFormTitle());
            xmlOut.writeEndElement(); // formTitle

            xmlOut.writeStartElement("formUpdated");
            xmlOut.writeCharacters(report.getFormUpdated());
            xmlOut.writeEndElement(); // formUpdated

            xmlOut.writeStartElement("pageId");
            xmlOut.writeCharacters(Long.toString(report.getPageId()));
            xmlOut.writeEndElement(); // pageId

            writeXmlRows(form, report, xmlOut, marshaller, submissionsService, usersService, easyFormsPluginService, i18nResolver);

            xmlOut.writeStartElement("rowsFiltered");
            xmlOut.writeCharacters(Integer.toString(report.getRowsFiltered()));
            xmlOut.writeEndElement(); // rowsFiltered

            xmlOut.writeStartElement("rowsLimit");
            xmlOut.writeCharacters(Integer.toString(ROWS_LIMIT));
            xmlOut.writeEndElement(); // rowsLimit

            xmlOut.writeStartElement("rowsOffset");
            xmlOut.writeCharacters(Integer.toString(ROWS_OFFSET));
            xmlOut.writeEndElement(); // rowsOffset

            xmlOut.writeStartElement("rowsTotal");
            xmlOut.writeCharacters(Integer.toString(report.getRowsTotal()));
            xmlOut.writeEndElement(); // rowsTotal

            // Ending the document also closes the still-open report element.
            xmlOut.writeEndDocument(); // report
        } catch (final JAXBException | XMLStreamException e) {
            // JAXB and StAX failures reach callers as a single IOException type.
            throw new IOException(e);
        }
    }

    /*
     * Print the rows of this page and then iterate over following pages and print their rows too.
     */
    private static void writeXmlRows(final Form form, final Report report, final XMLStreamWriter xmlOut, final Marshaller marshaller,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver)
            throws XMLStreamException, JAXBException {
        List<Row> rowsForThisPage = report.getRows();
        if (isFirstPage(report)) {
            /*
             * Always need to start the rows array on the first page, but we might not have any rows to print (the results might be empty).
             */
            xmlOut.writeStartElement("rows");
            writeXmlRowsForThisPage(rowsForThisPage, xmlOut, marshaller);
        }

        Report thisPageOfReport = report;
        while (reportCouldHaveMorePages(rowsForThisPage)) {
            final int offset = thisPageOfReport.getRowsOffset() + PAGE_SIZE_FOR_STREAMING;

            /*
             * We need to do this for each page because otherwise we may run out of memory. This is getting a new page of report and
             * therefore hitting the database (for both the report and submission data). This manner should help avoid accidentally trying
             * to build a large 2D list in memory.
             */
            thisPageOfReport = getPageOfReport(offset, form, submissionsService, usersService, easyFormsPluginService, i18nResolver);

            /*
             * We keep rowsForThisPage in scope so that we will know when to stop making requests.
             */
            rowsForThisPage = thisPageOfReport.getRows();
            writeXmlRowsForThisPage(rowsForThisPage, xmlOut, marshaller);
        }

        xmlOut.writeEndElement(); // rows
    }

    private static void writeXmlRowsForThisPage(final List<Row> rowsForThisPage, final XMLStreamWriter xmlOut,
            final Marshaller marshaller) throws JAXBException {
        if (rowsForThisPage != null) {
            for (final Row row : rowsForThisPage) {
                marshaller.marshal(row, xmlOut);
            }
        }
    }

    public static void toXlsxOneRowAtATime(final Form form, final Report report, final OutputStream out,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver) throws IOException {
        // A blank or null title falls back to the default sheet name.
        String formTitle = StringUtils.isBlank(report.getFormTitle()) ? DEFAULT_XLS_REPORT_TITLE : report.getFormTitle();
        try {

            /* 
            * Use WorkbookUtil to validate the sheet name.
            */
            WorkbookUtil.validateSheetName(formTitle);
        } catch (IllegalArgumentException ex) {
            
            /*
            * the sheet name contained invalid characters: "\/*[]:?",
            * we use the default sheet name
            */
            formTitle = DEFAULT_XLS_REPORT_TITLE;
        }
        writeXlsxRows(form, formTitle, report, out, submissionsService, usersService, easyFormsPluginService, i18nResolver);
    }

    /*
     * Streams rows through a SXSSF workbook that keeps only a window of rows in memory.
     */
    private static void writeXlsxRows(final Form form, final String formTitle, final Report report, final OutputStream out,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver) throws IOException {
        // Only this many rows stay in memory; older rows are flushed to temporary files. Rows must
        // therefore be created in ascending index order, because flushed rows cannot be revisited.
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(PAGE_SIZE_FOR_STREAMING);
        try {
            Sheet sheet = sxssfWorkbook.createSheet(formTitle);

            List<Row> rowsForThisPage = report.getRows();
            // Only the first page contributes the header row.
            final boolean isFirstPageOfReport = true;
            writeXlsRowsForThisPage(sheet, report, isFirstPageOfReport, i18nResolver);

            Report thisPageOfReport = report;
            while (reportCouldHaveMorePages(rowsForThisPage)) {
                final int offset = thisPageOfReport.getRowsOffset() + PAGE_SIZE_FOR_STREAMING;

                /*
                 * We need to do this for each page because otherwise we may run out of memory. This is getting a new page of report and
                 * therefore hitting the database (for both the report and submission data). This manner should help avoid accidentally
                 * trying to build a large 2D list in memory.
                 */
                thisPageOfReport = getPageOfReport(offset, form, submissionsService, usersService, easyFormsPluginService,
                        i18nResolver);

                /*
                 * We keep rowsForThisPage in scope so that we will know when to stop making requests.
                 */
                rowsForThisPage = thisPageOfReport.getRows();
                writeXlsRowsForThisPage(sheet, thisPageOfReport, false, i18nResolver);
            }

            // The workbook must be written before it is closed and disposed.
            sxssfWorkbook.write(out);
        } finally {
            try {
                sxssfWorkbook.close();
            } finally {
                // Runs even if close fails, so the temporary files backing flushed rows are always
                // removed.
                sxssfWorkbook.dispose();
            }
        }

    }

    private static void writeXlsRowsForThisPage(final Sheet sheet, final Report thisPageOfReport, final boolean isFirstPageOfReport,
            final I18nResolver i18nResolver) {
        // The page offset counts data rows only, without the header.
        final int reportPageOffset = thisPageOfReport.getRowsOffset();

        try {
            List<List<String>> matrix = Reports.toMatrix(thisPageOfReport, isFirstPageOfReport, i18nResolver);
            final int rowCount = matrix.size();
            for (int i = 0; i < rowCount; i++) {
                // On the first page the header sits at matrix index 0, so data rows land on sheet
                // rows 1 to 10. Later pages have no header row and are shifted by one. For offset
                // 10, rows 0 to 9 go to sheet rows 11 to 20.
                int sheetRowIndex = reportPageOffset + i;
                if (!isFirstPageOfReport) {
                    sheetRowIndex++;
                }
                org.apache.poi.ss.usermodel.Row xlsRow = sheet.createRow(sheetRowIndex);

                List<String> row = matrix.get(i);
                final int cellCount = row.size();
                for (int j = 0; j < cellCount; j++) {
                    Cell xlsCell = xlsRow.createCell(j);
                    xlsCell.setCellValue(row.get(j));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Easy Forms: Failure writing XLSX file", e);
            // The failure is logged and still propagates, so the export aborts.
            throw e;
        }
    }

    public static void toCsvOneRowAtATime(final Form form, final Report report, final OutputStream out,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver) throws IOException {
        List<Row> rowsForThisPage = report.getRows();

        final boolean isFirstPageOfReport = true;
        // The BOM and the header row are written only with the first page.
        writeCsvRowsForThisPage(report, out, isFirstPageOfReport, i18nResolver);

        Report thisPageOfReport = report;
        while (reportCouldHaveMorePages(rowsForThisPage)) {
            final int offset = thisPageOfReport.getRowsOffset() + PAGE_SIZE_FOR_STREAMING;

            /*
             * We need to do this for each page because otherwise we may run out of memory. This is getting a new page of report and
             * therefore hitting the database (for both the report and submission data). This manner should help avoid accidentally trying
             * to build a large 2D list in memory.
             */
            thisPageOfReport = getPageOfReport(offset, form, submissionsService, usersService, easyFormsPluginService, i18nResolver);

            /*
             * We keep rowsForThisPage in scope so that we will know when to stop making requests.
             */
            rowsForThisPage = thisPageOfReport.getRows();
            writeCsvRowsForThisPage(thisPageOfReport, out, false, i18nResolver);
        }
    }

    /**
     * Passing true writes the BOM and the header line before the rows. Pass true only once per
     * stream.
     */
    public static void writeCsvRowsForThisPage(final Report thisPageOfReport, final OutputStream out,
            final boolean isFirstPageOfReport, final I18nResolver i18nResolver) throws IOException {
        if (isFirstPageOfReport) {
            // The UTF-8 byte order mark comes first so spreadsheet applications decode the file as
            // UTF-8.
            out.write(BOM_SEQUENCE);
        }

        List<List<String>> matrix = toMatrix(thisPageOfReport, isFirstPageOfReport, i18nResolver);

        for (final List<String> row : matrix) {
            // A lazy view: each cell is converted when the joiner reads it.
            List<String> csvRow = Lists.transform(row, new Function<String, String>() {

                @Override
                public String apply(String cell) {
                    // Formula escaping happens before quoting, and embedded quotes are doubled.
                    // For example, a"b becomes "a""b", and =1+1 becomes "'=1+1".
                    return '"' + escapeLeadingFormulaCharacter(cell).replaceAll("\"", "\"\"") + '"';
                }
            });

            out.write(Joiner.on(',').join(csvRow).getBytes(StandardCharsets.UTF_8));
            // Rows end with a bare LF.
            out.write('\n');
        }
    }

    /*
     * Prefixes a cell that a spreadsheet application would read as a formula with a single quote so that it is shown as text.
     */
    private static String escapeLeadingFormulaCharacter(final String cell) {
        // An empty cell is returned unchanged.
        if (!cell.isEmpty() && "=+-@\t\r".indexOf(cell.charAt(0)) >= 0) {
            return "'" + cell;
        }
        return cell;
    }

    /**
     * The header holds the id, one title per column, then created, updated, user name and user
     * key. Data rows use the same order, so each row must carry one Field per column, in column
     * order.
     */
    private static List<List<String>> toMatrix(final Report report, final boolean isFirstPageOfReport, I18nResolver i18nResolver) {
        List<List<String>> rows = Lists.newArrayList();

        if (isFirstPageOfReport) {
            List<String> columns = Lists.newArrayList();
            final String idColHeader = i18nResolver.getText("ef.js.admin.datatable.header.id");
            columns.add(idColHeader);

            for (final Column column : report.getColumns()) {
                columns.add(column.getTitle());
            }

            final String createdColHeader = i18nResolver.getText("ef.js.admin.datatable.header.created");
            columns.add(createdColHeader);

            final String updatedColHeader = i18nResolver.getText("ef.js.admin.datatable.header.updated");
            columns.add(updatedColHeader);

            final String usernameColHeader = i18nResolver
                    .getText("net.artemissoftware.confluence.easyforms.EasyForms.export.user.name");
            columns.add(usernameColHeader);

            final String userKeyColHeader = i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.export.user.key");
            columns.add(userKeyColHeader);

            rows.add(columns);
        }

        for (final Row row : report.getRows()) {
            List<String> fields = Lists.newArrayList();

            fields.add(String.valueOf(row.getId()));

            for (final Field field : row.getFields()) {
                // A multi-valued field becomes one comma-joined cell, e.g. ["a","b"] gives a,b. In
                // CSV it stays a single cell because every cell is quoted.
                fields.add(Joiner.on(',').join(field.getValues()));
            }

            fields.add(row.getCreated());
            fields.add(row.getUpdated());
            fields.add(row.getUserName());
            fields.add(row.getUserKey());

            rows.add(fields);
        }

        return rows;
    }

    /**
     * Writes the whole report of the form to the output stream in the given format.
     * 
     * @param form
     * @param format
     * @param out
     * @param submissionsService
     * @param usersService
     * @param easyFormsPluginService
     * @param i18nResolver
     * @throws IOException
     */
    public static void serializeReport(final Form form, final String format, final OutputStream out,
            final SubmissionsService submissionsService, final UsersService usersService,
            final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver) throws IOException {
        // The first page is always fetched at offset 0, so the writers treat it as the first page.
        // This happens before the format is checked, so an unknown format still costs one query.
        final Report firstPageOfReport = getPageOfReport(0, form, submissionsService, usersService, easyFormsPluginService, i18nResolver);
        // Format matching is case-insensitive here, but getMediaType needs an exact lowercase
        // extension.
        if (JSON_FILE_EXT.equalsIgnoreCase(format)) {
            Reports.toJsonOneRowAtATime(form, firstPageOfReport, out, submissionsService, usersService, easyFormsPluginService,
                    i18nResolver, false);
        } else if (XML_FILE_EXT.equalsIgnoreCase(format)) {
            Reports.toXmlOneRowAtATime(form, firstPageOfReport, out, submissionsService, usersService, easyFormsPluginService,
                    i18nResolver);
        } else if (XLSX_FILE_EXT.equalsIgnoreCase(format)) {
            Reports.toXlsxOneRowAtATime(form, firstPageOfReport, out, submissionsService, usersService, easyFormsPluginService,
                    i18nResolver);
        } else if (CSV_FILE_EXT.equalsIgnoreCase(format)) {
            Reports.toCsvOneRowAtATime(form, firstPageOfReport, out, submissionsService, usersService, easyFormsPluginService,
                    i18nResolver);
        } else {
            throw new IllegalArgumentException("Unrecognized format: " + format);
        }
    }

    private static boolean isFirstPage(final Report report) {
        return report.getRowsOffset() == 0;
    }

    private static boolean reportCouldHaveMorePages(final List<Row> rowsForThisPage) {
        // Fewer rows than the page size means this was the last page.
        return rowsForThisPage != null && !rowsForThisPage.isEmpty() && rowsForThisPage.size() == PAGE_SIZE_FOR_STREAMING;
    }

    private static Report getPageOfReport(final int offset, final Form form, final SubmissionsService submissionsService,
            final UsersService usersService, final EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver) {
        final int formId = form.getID();
        // null columns for all
        final PagedResultSet<Submission> submissions = submissionsService.find(formId, offset, PAGE_SIZE_FOR_STREAMING, null,
                -1, null, null);

        /*
         * Create a deep report model with full forms, rows, and fields.
         */
        final Report report = Report.create(form, submissions, usersService, easyFormsPluginService, submissionsService, i18nResolver);
        return report;
    }

    public static MediaType getMediaType(final String fileExtension) {
        // A null extension throws NullPointerException from the switch. Any other unknown value
        // throws IllegalArgumentException.
        switch (fileExtension) {
        case JSON_FILE_EXT:
            return MediaType.APPLICATION_JSON_TYPE;
        case XML_FILE_EXT:
            return MediaType.APPLICATION_XML_TYPE;
        case XLSX_FILE_EXT:
            return MediaType.valueOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        case CSV_FILE_EXT:
            return MediaType.valueOf("text/csv");
        default:
            throw new IllegalArgumentException("Unrecognized fileExtension");
        }
    }
}
