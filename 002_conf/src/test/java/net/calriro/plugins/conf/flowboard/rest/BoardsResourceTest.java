/*
 * Drives the board endpoints through the FlowBoardRest helpers as different users and asserts the
 * codes and JSON they answer. One test reads a board in its several forms: expanded cards,
 * archived lists, download and a lookup by ids. Another shows that a page restricted to one user
 * hides its board from everyone else. The last pages through archived lists and cards, restores
 * one of each and removes one of each for good.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import net.calriro.plugins.conf.TestHost;

import org.junit.jupiter.api.Test;

class BoardsResourceTest {

    @Test
    void boardWithExpandArchivedAndDownload() {
        int boardId = board("Boards get");
        card(list(boardId, "L"), "C");
        int gone = list(boardId, "Gone");
        // Archiving "Gone" leaves only "L" in the plain read below (size 1), while the
        // archived=true read lists "Gone" under archivedLists.
        status("DELETE", "/lists/" + gone, "alice", null);
        JsonNode board = get("/boards/" + boardId, null);
        assertEquals(1, board.get("lists").size());
        assertTrue(get("/boards/" + boardId + "?expand=card", "bob").get("lists").get(0).get("cards").get(0).has("description"));
        assertEquals(gone, get("/boards/" + boardId + "?archived=true", "bob").get("archivedLists").get(0).get("id").asInt());
        // The file name is built from page id and board id, so page 42 with board 7 gives
        // "attachment; filename=FlowBoard-42-7.json;". orElse("") makes a missing header fail the
        // compare instead of throwing.
        assertEquals("attachment; filename=FlowBoard-" + board.get("pageId").asLong() + "-" + boardId + ".json;",
                call("GET", "/boards/" + boardId + "?download=true", "bob", null).headers().firstValue("Content-Disposition").orElse(""));
        // The unknown id 999999 is dropped, so admin gets one board; the same query as bob answers
        // 403, and a non-numeric id list answers 400.
        assertEquals(1, get("/boards?in=" + boardId + ",999999", "admin").size());
        assertEquals(403, status("GET", "/boards?in=" + boardId + ",999999", "bob", null));
        assertEquals(400, status("GET", "/boards?in=x", "bob", null));
        assertEquals(404, status("GET", "/boards/999999", "admin", null));
    }

    @Test
    void restrictedPageDeniesReadAndWriteToOthers() {
        long pageId = TestHost.page("FBT", "Boards restricted", macro("name", "r"));
        // Only alice may see the page from here on, yet her first view still renders the macro and
        // so yields the board id.
        restrict(pageId, "alice");
        int boardId = boardId(view(pageId, "alice"));
        assertEquals(403, status("GET", "/boards/" + boardId, "bob", null));
        assertEquals(403, status("POST", "/lists", "bob", "{'boardId':" + boardId + ",'title':'L'}"));
        // The same body succeeds for alice, so the 403 above comes from the restriction and not
        // from the request.
        assertEquals(200, status("POST", "/lists", "alice", "{'boardId':" + boardId + ",'title':'L'}"));
    }

    @Test
    void archivedListsAndCardsArePagedRestoredAndRemoved() {
        int boardId = board("Boards archived");
        String path = "/boards/" + boardId;
        int keep = list(boardId, "Keep"), back = list(boardId, "Back"), trash = list(boardId, "Trash");
        status("DELETE", "/lists/" + back, "alice", null);
        status("DELETE", "/lists/" + trash, "alice", null);
        // Two lists are archived, so offset 1 with limit 1 returns the second of them, and the
        // answer carries a prev link.
        JsonNode page = get(path + "/archived-lists?offset=1&limit=1", "bob");
        assertEquals(2, page.get("total").asInt());
        assertTrue(page.has("prev"));
        // Restoring needs isArchived false; sending true is refused with 400.
        assertEquals(400, status("POST", path + "/archived-lists/" + back, "alice", "{'isArchived':true}"));
        assertEquals(204, status("POST", path + "/archived-lists/" + back, "alice", "{'isArchived':false}"));
        assertEquals(204, status("DELETE", path + "/archived-lists/" + trash, "alice", null));
        // After a permanent delete, a second delete answers 404 even for admin.
        assertEquals(404, status("DELETE", path + "/archived-lists/" + trash, "admin", null));

        int restored = card(keep, "Restored"), removed = card(keep, "Removed");
        // One request archives both cards by comma-separated ids; with two archived cards, limit=1
        // leaves a next link.
        status("DELETE", "/cards?ids=" + restored + "," + removed, "alice", null);
        assertTrue(get(path + "/archived-cards?limit=1", "bob").has("next"));
        // The restored card goes into list "Back", which was itself restored above.
        String unarchive = "{'isArchived':false,'listId':" + back + "}";
        // An anonymous caller may not restore a card.
        assertEquals(403, status("POST", path + "/archived-cards/" + restored, null, unarchive));
        assertEquals(204, status("POST", path + "/archived-cards/" + restored, "alice", unarchive));
        assertFalse(get("/cards/" + restored, "bob").get("isArchived").asBoolean());
        assertEquals(204, status("DELETE", path + "/archived-cards/" + removed, "alice", null));
        // Once removed for good, the card is not found even by admin.
        assertEquals(404, status("GET", "/cards/" + removed, "admin", null));
    }
}
