/*
 * Calls the admin service directly, not over HTTP, to check the forms admin table: search by name
 * or title, sort by a numbered column, paging by start and length, and refusal of non-admins.
 * TestHost.as sets the current user before each block. Both forms share a name prefix, so
 * searching for it isolates them from forms made by other tests.
 */
package net.calriro.plugins.conf.easyform.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.FormsService;

import org.junit.jupiter.api.Test;

class AdminServiceTest {

    @Test
    void adminGetsTheFormsTableSearchedSortedAndPaged() {
        TestHost.as("admin");
        long pageId = TestHost.page("DS", "Admin table", "<p>forms</p>");
        FormsService formsService = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
        formsService.create("admin-table-alpha", pageId, "Alpha", "ff80800000000001", false, false, "", "", "");
        formsService.create("admin-table-beta", pageId, "Beta", "ff80800000000001", false, false, "", "", "");
        AdminService adminService = TestHost.bean(TestHost.EASY_FORMS, AdminService.class);

        // column 1 = NAME, descending, searched by name
        Response response = adminService.getResponseForEasyFormsAdminDataTable(3, 0, 10, 1, "desc", "admin-table-");
        assertEquals(200, response.getStatus());
        JsonObject table = JsonParser.parseString((String) response.getEntity()).getAsJsonObject();
        assertEquals(3, table.get("draw").getAsInt());
        // recordsFiltered counts only the two prefix matches. recordsTotal counts every form, so
        // it is only bounded below.
        assertEquals(2, table.get("recordsFiltered").getAsInt());
        assertTrue(table.get("recordsTotal").getAsInt() >= 2);
        JsonArray rows = table.getAsJsonArray("data");
        // Sorting by name descending puts beta first and alpha second.
        assertEquals("admin-table-beta", rows.get(0).getAsJsonObject().get("name").getAsString());
        JsonObject alpha = rows.get(1).getAsJsonObject();
        assertEquals("Admin table", alpha.get("pageTitle").getAsString());
        // createdBy holds a display name, not the key passed to create, and the new form has no
        // submissions yet.
        assertEquals("Ada Admin", alpha.get("createdBy").getAsString());
        assertEquals(0, alpha.get("submissions").getAsInt());

        // the second page of one row; a search by title
        JsonObject paged = JsonParser.parseString((String) adminService.getResponseForEasyFormsAdminDataTable(1, 1, 1, 1, "asc", "admin-table-").getEntity()).getAsJsonObject();
        assertEquals("admin-table-beta", paged.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, paged.getAsJsonArray("data").size());
        // Search also matches titles: "Alpha" finds the form by its title, which differs from its
        // name.
        JsonObject byTitle = JsonParser.parseString((String) adminService.getResponseForEasyFormsAdminDataTable(1, 0, 10, 0, "asc", "Alpha").getEntity()).getAsJsonObject();
        assertTrue(byTitle.getAsJsonArray("data").toString().contains("admin-table-alpha"));

        TestHost.as("alice");
        // A non-admin and an anonymous caller both get 406, not 403.
        assertEquals(406, adminService.getResponseForEasyFormsAdminDataTable(1, 0, 10, 0, "asc", "").getStatus());
        TestHost.as(null);
        assertEquals(406, adminService.getResponseForEasyFormsAdminDataTable(1, 0, 10, 0, "asc", "").getStatus());
    }
}
