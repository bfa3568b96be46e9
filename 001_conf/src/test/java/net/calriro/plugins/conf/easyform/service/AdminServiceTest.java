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
        long pageId = TestHost.page("DS", "i5 admin table", "<p>forms</p>");
        FormsService formsService = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
        formsService.create("i5-table-alpha", pageId, "Alpha", "ff80800000000001", false, false, "", "", "");
        formsService.create("i5-table-beta", pageId, "Beta", "ff80800000000001", false, false, "", "", "");
        AdminService adminService = TestHost.bean(TestHost.EASY_FORMS, AdminService.class);

        // column 1 = NAME, descending, searched by name
        Response response = adminService.getResponseForEasyFormsAdminDataTable(3, 0, 10, 1, "desc", "i5-table-");
        assertEquals(200, response.getStatus());
        JsonObject table = JsonParser.parseString((String) response.getEntity()).getAsJsonObject();
        assertEquals(3, table.get("draw").getAsInt());
        assertEquals(2, table.get("recordsFiltered").getAsInt());
        assertTrue(table.get("recordsTotal").getAsInt() >= 2);
        JsonArray rows = table.getAsJsonArray("data");
        assertEquals("i5-table-beta", rows.get(0).getAsJsonObject().get("name").getAsString());
        JsonObject alpha = rows.get(1).getAsJsonObject();
        assertEquals("i5 admin table", alpha.get("pageTitle").getAsString());
        assertEquals("Ada Admin", alpha.get("createdBy").getAsString());
        assertEquals(0, alpha.get("submissions").getAsInt());

        // the second page of one row; a search by title
        JsonObject paged = JsonParser.parseString((String) adminService.getResponseForEasyFormsAdminDataTable(1, 1, 1, 1, "asc", "i5-table-").getEntity()).getAsJsonObject();
        assertEquals("i5-table-beta", paged.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, paged.getAsJsonArray("data").size());
        JsonObject byTitle = JsonParser.parseString((String) adminService.getResponseForEasyFormsAdminDataTable(1, 0, 10, 0, "asc", "Alpha").getEntity()).getAsJsonObject();
        assertTrue(byTitle.getAsJsonArray("data").toString().contains("i5-table-alpha"));

        TestHost.as("alice");
        assertEquals(406, adminService.getResponseForEasyFormsAdminDataTable(1, 0, 10, 0, "asc", "").getStatus());
        TestHost.as(null);
        assertEquals(406, adminService.getResponseForEasyFormsAdminDataTable(1, 0, 10, 0, "asc", "").getStatus());
    }
}
