/*
 * Tests the submissions endpoints: posting and editing answers, deleting single rows or every row
 * of a form, and the datatable listing. The static helpers post and id are shared with
 * ReportsResourceTest; id pulls a new row's id out of a post response so that later requests can
 * address that row. Each test creates its own form, so rows never mix between tests. One test
 * switches a plugin-wide setting on the live bean and restores it in a finally block, so later
 * tests see it off again.
 */
package net.calriro.plugins.conf.easyform.rest;

import static net.calriro.plugins.conf.easyform.rest.FormsResourceTest.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.FormsService;

import org.junit.jupiter.api.Test;

class SubmissionsResourceTest {

    /**
     * Wraps the field map in a fields object; user may be null to post anonymously.
     */
    static HttpResponse<String> post(int formId, String user, String fields) {
        return TestHost.http("POST", REST + "/forms/" + formId + "/submissions", user, "{\"fields\":" + fields + "}");
    }

    /**
     * Finds the id by string search instead of parsing JSON. It skips the 14 characters of the
     * first "rows":[{"id": marker and parses up to the next comma, so a body holding
     * "rows":[{"id":42,... gives 42.
     */
    static int id(HttpResponse<String> response) {
        String body = response.body();
        int at = body.indexOf("\"rows\":[{\"id\":") + 14;
        return Integer.parseInt(body.substring(at, body.indexOf(',', at)));
    }

    @Test
    void postAndPutBySubmitterOnly() {
        int formId = FormsResourceTest.form("Submissions post", "sp");
        // Only the red option is posted, so u2 comes back with red as its single value.
        HttpResponse<String> alice = post(formId, "alice", "{\"u1\":\"Alice\",\"u2-red\":\"red\",\"u3\":\"31\"}");
        assertEquals(200, alice.statusCode());
        assertTrue(alice.body().contains("\"userName\":\"Alice Archer\",") && alice.body().contains("{\"uid\":\"u2\",\"values\":[\"red\"]}"), alice.body());
        // Without a user the post still succeeds; the row gets an empty user key and the name
        // Anonymous.
        HttpResponse<String> anonymous = post(formId, null, "{\"u1\":\"Nobody\"}");
        assertEquals(200, anonymous.statusCode());
        assertTrue(anonymous.body().contains("\"userKey\":\"\",\"userName\":\"Anonymous\""), anonymous.body());
        // A truncated JSON body is answered with 400, while a well-formed body for a form id that
        // does not exist is answered with 404.
        assertEquals(400, TestHost.http("POST", REST + "/forms/" + formId + "/submissions", "alice", "{\"fields\":").statusCode());
        assertEquals(404, post(999999, "alice", "{}").statusCode());

        String path = REST + "/forms/" + formId + "/submissions/" + id(alice);
        // A PUT replaces every field: u2 is absent from this body, so it comes back with no values
        // instead of keeping red.
        HttpResponse<String> put = TestHost.http("PUT", path, "alice", "{\"fields\":{\"u1\":\"Alice A\"}}");
        assertEquals(200, put.statusCode());
        assertTrue(put.body().contains("{\"uid\":\"u1\",\"values\":[\"Alice A\"]},{\"uid\":\"u2\",\"values\":[]}"), put.body());
        // Only the submitter may edit: another user gets 403 even with a valid body.
        assertEquals(403, TestHost.http("PUT", path, "bob", "{\"fields\":{\"u1\":\"Bob\"}}").statusCode());
        assertEquals(404, TestHost.http("PUT", REST + "/forms/" + formId + "/submissions/999999", "alice", "{\"fields\":{}}").statusCode());
        // her submission under another form's path: that form's rules do not apply to it
        int other = FormsResourceTest.form("Submissions put other", "spo");
        assertEquals(403, TestHost.http("PUT", REST + "/forms/" + other + "/submissions/" + id(alice), "alice", "{\"fields\":{\"u1\":\"x\"}}").statusCode());
    }

    @Test
    void deleteWhereTheReportAndTheSettingAllow() {
        int formId = FormsResourceTest.form("Submissions delete", "sd");
        // Two rows from two users. The first is deleted on its own; the second stays until the
        // delete-all call.
        int first = id(post(formId, "alice", "{\"u1\":\"one\"}"));
        post(formId, "bob", "{\"u1\":\"two\"}");
        // The report page holds two report macros for the same form, and only the second sets
        // shouldProhibitReportDeleteSubmissions. The delete path names a macro by its position on
        // the page, counting from 1.
        long reports = TestHost.page("EFR", "Submissions delete report",
                "<ac:structured-macro ac:name=\"easy-form-report\"><ac:parameter ac:name=\"page\">Submissions delete</ac:parameter><ac:parameter ac:name=\"name\">sd</ac:parameter></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"easy-form-report\"><ac:parameter ac:name=\"page\">Submissions delete</ac:parameter><ac:parameter ac:name=\"name\">sd</ac:parameter>"
                + "<ac:parameter ac:name=\"shouldProhibitReportDeleteSubmissions\">true</ac:parameter></ac:structured-macro>");
        String one = REST + "/forms/" + formId + "/submissions/" + first + "/page/" + reports + "/position/";
        // Position 2 is the macro that prohibits deletion, so the delete is refused.
        assertEquals(403, TestHost.http("DELETE", one + "2", "bob", null).statusCode());
        // The setting is changed on the live bean. Resetting it in finally keeps a failed
        // assertion from leaving deletion prohibited for every later test.
        ConfigurationService settings = TestHost.bean(TestHost.EASY_FORMS, ConfigurationService.class);
        Configuration configuration = settings.get();
        configuration.setProhibitReportDeleteSubmissions(true);
        settings.update(configuration);
        try {
            // With the global setting on, even position 1, which allows deletion, is refused.
            assertEquals(403, TestHost.http("DELETE", one + "1", "bob", null).statusCode());
        } finally {
            configuration.setProhibitReportDeleteSubmissions(false);
            settings.update(configuration);
        }
        // The first delete answers 204; the same request again answers 404 because the row is
        // gone.
        assertEquals(204, TestHost.http("DELETE", one + "1", "bob", null).statusCode());
        assertEquals(404, TestHost.http("DELETE", one + "1", "bob", null).statusCode());

        String all = REST + "/forms/" + formId + "/submissions";
        // Deleting every row answers 204; a second call answers 404.
        assertEquals(204, TestHost.http("DELETE", all, "alice", null).statusCode());
        assertEquals(404, TestHost.http("DELETE", all, "alice", null).statusCode());
    }

    @Test
    void datatableSearchesSortsAndPages() {
        int formId = FormsResourceTest.form("Submissions table", "st");
        post(formId, "alice", "{\"u1\":\"Alice\",\"u3\":\"31\"}");
        post(formId, "bob", "{\"u1\":\"Bob\",\"u3\":\"42\"}");
        post(formId, null, "{\"u1\":\"Carol\",\"u3\":\"7\"}");
        String table = REST + "/forms/" + formId + "/submissions/datatable?formId=" + formId;
        // Ordering u1 descending gives Carol, Bob, Alice. start=1 and length=1 skip the first row
        // and return only Bob. The totals still count all three rows. Bob's second cell is empty
        // because u2 was never posted.
        String page = TestHost.http("GET", table + "&orderColumn=0&orderUid=u1&orderDir=desc&start=1&length=1", "alice", null).body();
        assertTrue(page.startsWith("{\"draw\":1,\"recordsTotal\":3,\"recordsFiltered\":3,\"data\":[[\"Bob\",\"\",\"42\","), page);
        // Searching "o" keeps two rows, so recordsFiltered is 2, and ascending order lists Bob
        // before Carol.
        String found = TestHost.http("GET", table + "&search=o&orderColumn=0&orderUid=u1&orderDir=asc", "alice", null).body();
        assertTrue(found.contains("\"recordsFiltered\":2,\"data\":[[\"Bob\",") && found.contains("[\"Carol\","), found);
        assertEquals(403, TestHost.http("GET", table.replace("=" + formId, "=999999"), "alice", null).statusCode());
    }

    @Test
    void datatableEscapesUserNamesAndLinksOnlySafeWebsites() {
        // Builds the form on a freshly created page, then replaces its definition with a single
        // website field.
        int formId = FormsResourceTest.form(TestHost.page("EFR", "Submissions sites", ""), "ss", "Submissions sites");
        FormsService forms = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
        forms.update(forms.find(formId), "{\"fields\":[{\"uid\":\"w\",\"cid\":\"c\",\"field_type\":\"website\",\"label\":\"Site\",\"field_options\":{}}]}", "ff80800000000001");
        // A website value with a leading space and a javascript scheme, set against an https value
        // below.
        post(formId, "carol", "{\"w\":\" javascript:void(0)\"}");
        post(formId, "alice", "{\"w\":\"https://example.com\"}");
        String table = TestHost.http("GET", REST + "/forms/" + formId + "/submissions/datatable?formId=" + formId + "&orderColumn=-1", "alice", null).body();
        assertTrue(table.contains("\"Carol \\u0026lt;em\\u0026gt;Cook\\u0026lt;/em\\u0026gt;\"") && table.contains("[\" javascript:void(0)\","), table);
        assertTrue(table.contains("[\"\\u003ca href\\u003d\\\"https://example.com\\\""), table);
    }
}
