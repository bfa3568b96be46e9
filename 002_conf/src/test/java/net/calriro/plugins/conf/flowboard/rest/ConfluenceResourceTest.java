/*
 * Checks the host-facing endpoints: space search with offset and limit paging, the flow-board
 * macros on a page, and lookup of the current user and of users by id. Pages and spaces are
 * created through TestHost, and the page restriction goes through FlowBoardRest.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import net.calriro.plugins.conf.TestHost;

import org.junit.jupiter.api.Test;

/** The host's spaces, the flow-board macros on a page, and users. */
class ConfluenceResourceTest {

    @Test
    void spacesAndMacrosOnAPage() {
        TestHost.page("FBCA", "Spaces A", "<p>a</p>");
        long pageId = TestHost.page("FBCB", "Spaces B", "<p>b</p>" + macro("name", "one", "title", "One") + macro("name", "two"));
        // The query "fbc" matches the keys FBCA and FBCB, so the total is 2. Offset 1 with limit 1
        // returns the second of them, FBCB.
        JsonNode spaces = get("/confluence/spaces?query=fbc&offset=1&limit=1", null);
        assertEquals(2, spaces.get("total").asInt());
        assertEquals("FBCB", spaces.get("results").get(0).get("key").asText());
        // more spaces than one batch of the host's list: each is counted and listed once
        for (int i = 0; i <= 100; i++) {
            // Keys run from FBS000 to FBS100, 101 spaces in all, so offset 100 leaves only FBS100.
            TestHost.page(String.format("FBS%03d", i), "Spaces", "");
        }
        spaces = get("/confluence/spaces?query=fbs&offset=100&limit=5", null);
        assertEquals(101, spaces.get("total").asInt());
        assertEquals("FBS100", spaces.get("results").get(0).get("key").asText());
        JsonNode macros = get("/confluence/pages/" + pageId + "/macros", "bob");
        assertEquals(2, macros.size());
        // The macros come back in page order, so the first is the one titled "One".
        assertEquals("One", macros.get(0).get("params").get("title").asText());
        assertEquals(404, status("GET", "/confluence/pages/999999/macros", "bob", null));
        restrict(pageId, "alice");
        assertEquals(403, status("GET", "/confluence/pages/" + pageId + "/macros", "bob", null));
    }

    @Test
    void currentUserAndUserById() {
        JsonNode alice = get("/current-user", "alice");
        assertEquals("Alice Archer", alice.get("fullName").asText());
        // An anonymous caller gets 404 for the current user, not 403.
        assertEquals(404, status("GET", "/current-user", null, null));
        // The id from /current-user is the key that /users/{id} accepts.
        assertEquals("alice", get("/users/" + alice.get("id").asText(), "bob").get("name").asText());
        assertEquals(404, status("GET", "/users/nobody", "bob", null));
    }
}
