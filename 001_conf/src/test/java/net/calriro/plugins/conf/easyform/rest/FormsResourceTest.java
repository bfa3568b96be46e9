/*
 * Tests the forms REST resource under /rest/easyform/1.0 through real HTTP calls on the test host.
 * The form helpers create a page in space EFR carrying easy-form macros, then create and design
 * the form directly through FormsService as the macro and form builder would. With that setup the
 * tests check saving a design and deleting a form, with the status codes for no user, unknown
 * forms, forms on no page and non-editors. They also check listing macro names from a page and
 * listing time zones.
 */
package net.calriro.plugins.conf.easyform.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Set;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.HostPermissions;

class FormsResourceTest {
    /**
     * Package-private, together with DESIGN and both form() helpers.
     */
    static final String REST = "/rest/easyform/1.0";
    /** A form design as the form builder saves it: a text, a checkbox and a number field. */
    static final String DESIGN = "{\"fields\":["
            + "{\"uid\":\"u1\",\"cid\":\"c1\",\"field_type\":\"text\",\"label\":\"Name\",\"required\":true,\"field_options\":{}},"
            + "{\"uid\":\"u2\",\"cid\":\"c2\",\"field_type\":\"checkboxes\",\"label\":\"Colours\",\"field_options\":{\"options\":[{\"label\":\"red\"},{\"label\":\"blue\"}]}},"
            + "{\"uid\":\"u3\",\"cid\":\"c3\",\"field_type\":\"number\",\"label\":\"Age\",\"field_options\":{}}]}";

    /** A page in space EFR with an easy-form macro of that name, and its form stored with DESIGN, as the macro and the form builder leave it. */
    static int form(String title, String name) {
        // The page body holds one easy-form macro whose name parameter matches the form. The page
        // id is then handed to the overload below.
        long pageId = TestHost.page("EFR", title,
                "<ac:structured-macro ac:name=\"easy-form\"><ac:parameter ac:name=\"name\">" + name + "</ac:parameter></ac:structured-macro>");
        return form(pageId, name, title);
    }

    /**
     * Creates and designs a form on the given page id. A page id such as 999999L that has no page
     * gives a form on no page, which the tests call an orphan.
     */
    static int form(long pageId, String name, String title) {
        FormsService forms = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
        Form form = forms.create(name, pageId, title, "ff80800000000001", false, false, "", "", "");
        forms.update(form, DESIGN, "ff80800000000001");
        return form.getID();
    }

    @Test
    void putSavesTheDesign() {
        int formId = form("Forms put", "fp");
        // Renames field u3 from Age to Years. A PUT as bob returns 204, stores the body verbatim
        // as the descriptor and updates u3's label.
        String design = DESIGN.replace("\"Age\"", "\"Years\"");
        assertEquals(204, TestHost.http("PUT", REST + "/forms/" + formId, "bob", design).statusCode());
        Form form = TestHost.bean(TestHost.EASY_FORMS, FormsService.class).find(formId);
        assertEquals(design, form.getDescriptor());
        assertEquals("Years", Arrays.stream(form.getFormFields()).filter(f -> "u3".equals(f.getUid())).findFirst().get().getLabel());

        // No user gives 401 and an unknown form id gives 404. A form on no page gives 403 to bob.
        assertEquals(401, TestHost.http("PUT", REST + "/forms/" + formId, null, design).statusCode());
        assertEquals(404, TestHost.http("PUT", REST + "/forms/999999", "bob", design).statusCode());
        int orphan = form(999999L, "orphan", "On no page");
        assertEquals(403, TestHost.http("PUT", REST + "/forms/" + orphan, "bob", design).statusCode());
        // a body that is no JSON design is refused as the code refuses it: a server error naming the fault
        HttpResponse<String> bad = TestHost.http("PUT", REST + "/forms/" + formId, "bob", "not json");
        // Malformed JSON ends in status 500, and the response body names JsonParseException.
        assertEquals(500, bad.statusCode());
        assertTrue(bad.body().contains("JsonParseException"), bad.body());
    }

    @Test
    void deleteRemovesTheFormOnlyForItsEditorsOrAdmins() {
        int formId = form("Forms delete", "fd");
        int orphan = form(999998L, "orphan", "On no page");
        // On a form with no page bob gets 403 while admin may delete it. Alice deletes the form on
        // the EFR page, after which it is gone, and a second delete gives 404.
        assertEquals(403, TestHost.http("DELETE", REST + "/forms/" + orphan, "bob", null).statusCode());
        assertEquals(204, TestHost.http("DELETE", REST + "/forms/" + orphan, "admin", null).statusCode());
        assertEquals(204, TestHost.http("DELETE", REST + "/forms/" + formId, "alice", null).statusCode());
        assertNull(TestHost.bean(TestHost.EASY_FORMS, FormsService.class).find(formId));
        assertEquals(404, TestHost.http("DELETE", REST + "/forms/" + formId, "alice", null).statusCode());
    }

    @Test
    void namesAndTimeZones() {
        TestHost.page("EFR", "Forms names", "<ac:structured-macro ac:name=\"easy-form\"><ac:parameter ac:name=\"name\">fn1</ac:parameter></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"easy-form\"><ac:parameter ac:name=\"name\">fn2</ac:parameter></ac:structured-macro>");
        String expected = "[{\"label\":\"fn1\",\"value\":\"fn1\"},{\"label\":\"fn2\",\"value\":\"fn2\"}]";
        // The names endpoint returns each easy-form macro name on the titled page as a label and
        // value pair, in page order. An unknown title gives an empty array.
        assertEquals(expected, TestHost.http("GET", REST + "/forms/names?pageTitleParam=Forms%20names&currentSpaceKey=EFR", "alice", null).body());
        assertEquals("[]", TestHost.http("GET", REST + "/forms/names?pageTitleParam=Nothing&currentSpaceKey=EFR", "alice", null).body());
        // a macro with no name lists nothing; a page the user may not view lists nothing to them
        long pageId = TestHost.page("EFR", "Forms names 2", "<ac:structured-macro ac:name=\"easy-form\"></ac:structured-macro>"
                + "<ac:structured-macro ac:name=\"easy-form\"><ac:parameter ac:name=\"name\">fn3</ac:parameter></ac:structured-macro>");
        // pageTitleParam can carry the space as "EFR:" before the title, with no currentSpaceKey.
        // Only fn3 is listed, since the first macro has no name.
        String names2 = REST + "/forms/names?pageTitleParam=EFR:Forms%20names%202";
        assertEquals("[{\"label\":\"fn3\",\"value\":\"fn3\"}]", TestHost.http("GET", names2, "alice", null).body());
        // Once the page is restricted to alice, bob's request lists nothing.
        Host.get().service(HostPermissions.class).restrict(pageId, Set.of("alice"));
        assertEquals("[]", TestHost.http("GET", names2, "bob", null).body());

        String zones = TestHost.http("GET", REST + "/timezones", "alice", null).body();
        // Each time zone entry uses the same text, for example "(GMT+05:30) Asia/Kolkata", as both
        // label and value.
        assertTrue(zones.contains("{\"label\":\"(GMT+05:30) Asia/Kolkata\",\"value\":\"(GMT+05:30) Asia/Kolkata\"}"), zones);
    }
}
