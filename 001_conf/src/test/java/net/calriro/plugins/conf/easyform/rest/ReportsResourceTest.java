/*
 * Checks the form report endpoint in each output format against a single submission, and checks
 * that the endpoint refuses bad callers. Each test builds its own form through the
 * FormsResourceTest helper and posts through the SubmissionsResourceTest helper, so no rows leak
 * between tests. A user other than the submitter reads the report, so the report does not depend
 * on being the author of the rows.
 */
package net.calriro.plugins.conf.easyform.rest;

import static net.calriro.plugins.conf.easyform.rest.FormsResourceTest.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.reports.Column;
import net.calriro.plugins.conf.easyform.reports.Field;
import net.calriro.plugins.conf.easyform.reports.Row;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class ReportsResourceTest {

    @Test
    void reportInEachFormat() throws Exception {
        // A fresh form keeps rowsTotal at exactly 1, since the single post below is the only row
        // it holds.
        int formId = FormsResourceTest.form("Reports formats", "rf");
        // Checkbox options are posted as separate keys, the uid plus the option. The report
        // regroups them, so u2 comes back with the values red and blue in that order.
        SubmissionsResourceTest.post(formId, "alice", "{\"u1\":\"Alice\",\"u2-red\":\"red\",\"u2-blue\":\"blue\",\"u3\":\"31\"}");
        // The format value is appended per request, so one base path serves json, xml, csv and
        // xlsx.
        String report = REST + "/forms/" + formId + "/report?format=";

        HttpResponse<String> json = TestHost.http("GET", report + "json", "bob", null);
        assertTrue(json.body().contains("\"formName\":\"rf\",\"formTitle\":\"Reports formats\",") && json.body().contains("\"rowsTotal\":1,")
                && json.body().contains("\"fields\":[{\"uid\":\"u1\",\"values\":[\"Alice\"]},{\"uid\":\"u2\",\"values\":[\"red\",\"blue\"]},{\"uid\":\"u3\",\"values\":[\"31\"]}]"), json.body());

        // The XML is first parsed to a DOM, so that single column and row elements can be handed
        // to JAXB on their own without binding the whole document.
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(TestHost.http("GET", report + "xml", "bob", null).body())));
        Unmarshaller unmarshaller = JAXBContext.newInstance(Column.class, Row.class, Field.class).createUnmarshaller();
        NodeList columns = xml.getElementsByTagName("column");
        // The three columns match the three posted uids; item 1 is the checkbox column, titled
        // Colours.
        assertEquals(3, columns.getLength());
        assertEquals("Colours", unmarshaller.unmarshal(columns.item(1), Column.class).getValue().getTitle());
        Row row = unmarshaller.unmarshal(xml.getElementsByTagName("row").item(0), Row.class).getValue();
        // The row carries the submitter's display name, not the user key that was used to post.
        assertEquals("Alice Archer", row.getUserName());
        assertEquals(List.of("red", "blue"), row.getFields().get(1).getValues());

        String csv = TestHost.http("GET", report + "csv", "bob", null).body();
        // CSV quotes every cell and places the form's columns between ID and the metadata columns.
        // The two checkbox values are joined with a comma inside one quoted cell.
        assertTrue(csv.contains("\"ID\",\"Name\",\"Colours\",\"Age\",\"Created\",\"Updated\",\"User name\",\"User key\"\n"), csv);
        assertTrue(csv.contains(",\"Alice\",\"red,blue\",\"31\","), csv);

        // Sent directly rather than through TestHost.http, because the body is binary and must be
        // read as bytes. Basic auth is built by hand, using the user name as the password.
        HttpResponse<byte[]> xlsx = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.RUNNER.port() + report + "xlsx&download=true"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray());
        // download=true adds an attachment header whose file name carries the form title with its
        // space kept.
        assertEquals("attachment; filename=EasyFormReport-Reports formats.xlsx;", xlsx.headers().firstValue("Content-Disposition").orElse(""));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is the header, so cell 2 is Colours after ID and Name. Row 1 is the
            // submission, with the name in cell 1.
            assertEquals("Colours", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("Alice", sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void reportRefusedWithoutPermissionOrForm() {
        int orphan = FormsResourceTest.form(999996L, "orphan", "On no page");
        // A known user without access gets 403, a request with no user gets 401, and a form id
        // that does not exist gets 404.
        assertEquals(403, TestHost.http("GET", REST + "/forms/" + orphan + "/report?format=json", "alice", null).statusCode());
        assertEquals(401, TestHost.http("GET", REST + "/forms/" + orphan + "/report?format=json", null, null).statusCode());
        assertEquals(404, TestHost.http("GET", REST + "/forms/999999/report?format=json", "alice", null).statusCode());
    }
}
