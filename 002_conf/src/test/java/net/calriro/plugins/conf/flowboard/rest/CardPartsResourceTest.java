/*
 * Builds a fresh board, list and card for each test, then creates, edits and deletes the parts
 * that hang off that card. Each change is checked by reading the card back. The status codes pin
 * down the rules: which link schemes and types are taken, which fields an update needs, and that
 * only a comment's author may change it.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Links, checklists, checklist items and comments of a card. */
class CardPartsResourceTest {

    @Test
    void linksChecklistsAndItems() {
        int cardId = card(list(board("Card parts"), "L"), "C");
        // The JSON is left open so that each request appends its own uri and closes it with "'}".
        String link = "{'cardId':" + cardId + ",'type':'page','uri':'";
        int linkId = create("/cards/links", "alice", link + "https://example.com/p'}");
        // An ftp uri is refused while https is accepted; the update below shows that http is
        // accepted as well.
        assertEquals(400, status("POST", "/cards/links", "alice", link + "ftp://example.com/p'}"));
        assertEquals(403, status("POST", "/cards/links", null, link + "https://example.com/p'}"));
        // Type "movie" is refused; "page" and "space" are both accepted.
        assertEquals(400, status("PUT", "/cards/links/" + linkId, "bob", "{'type':'movie','uri':'https://example.com/s','title':'S'}"));
        assertEquals(204, status("PUT", "/cards/links/" + linkId, "bob", "{'type':'space','uri':'http://example.com/s','title':'S'}"));
        assertEquals("space", get("/cards/" + cardId, "bob").get("links").get(0).get("type").asText());
        assertEquals(204, status("DELETE", "/cards/links/" + linkId, "bob", null));
        // A second delete finds nothing and answers 404, even for admin.
        assertEquals(404, status("DELETE", "/cards/links/" + linkId, "admin", null));

        int checklist = create("/cards/checklists", "alice", "{'cardId':" + cardId + ",'title':'Steps'}");
        // A checklist without a title is refused.
        assertEquals(400, status("POST", "/cards/checklists", "alice", "{'cardId':" + cardId + "}"));
        assertEquals(204, status("PUT", "/cards/checklists/" + checklist, "bob", "{'title':'Steps 2'}"));
        int item = create("/cards/checklists/items", "bob", "{'checklistId':" + checklist + ",'title':'One'}");
        // An item update carrying only a title is refused (400); one with both title and completed
        // goes through.
        assertEquals(400, status("PUT", "/cards/checklists/items/" + item, "bob", "{'title':'One'}"));
        assertEquals(204, status("PUT", "/cards/checklists/items/" + item, "bob", "{'title':'One!','completed':true}"));
        JsonNode steps = get("/cards/" + cardId, "bob").get("checklists").get(0);
        assertEquals("Steps 2", steps.get("title").asText());
        assertTrue(steps.get("items").get(0).get("completed").asBoolean());
        assertEquals(204, status("DELETE", "/cards/checklists/" + checklist, "alice", null));
        // Deleting the checklist again answers 404.
        assertEquals(404, status("DELETE", "/cards/checklists/" + checklist, "admin", null));
    }

    @Test
    void onlyTheAuthorEditsAComment() {
        int cardId = card(list(board("Card comments"), "L"), "C");
        int comment = create("/cards/comments", "alice", "{'cardId':" + cardId + ",'content':'Hello'}");
        assertEquals(400, status("POST", "/cards/comments", "alice", "{'cardId':" + cardId + "}"));
        // An anonymous caller may read the comment.
        assertEquals("Hello", get("/cards/comments/" + comment, null).get("content").asText());
        assertEquals(404, status("GET", "/cards/comments/999999", "admin", null));
        assertEquals(403, status("PUT", "/cards/comments/" + comment, "bob", "{'content':'Bob'}"));
        // Even admin gets 403, so editing is open to the comment's author alone.
        assertEquals(403, status("PUT", "/cards/comments/" + comment, "admin", "{'content':'Admin'}"));
        assertEquals(204, status("PUT", "/cards/comments/" + comment, "alice", "{'content':'Hello again'}"));
        // After alice's edit, the comment is flagged isEdited.
        assertTrue(get("/cards/comments/" + comment, "bob").get("isEdited").asBoolean());
        // Deleting is also refused to anyone but the author.
        assertEquals(403, status("DELETE", "/cards/comments/" + comment, "bob", null));
        assertEquals(204, status("DELETE", "/cards/comments/" + comment, "alice", null));
    }
}
