/*
 * Walks one card through its life: creation, a full update, the template listing, a clone into
 * another list, reordering and archiving. Access and validation codes are checked at each step.
 * The board and lists come from the FlowBoardRest helpers.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class CardsResourceTest {

    @Test
    void cardsAreCreatedClonedUpdatedMovedAndArchived() {
        int boardId = board("Cards");
        int todo = list(boardId, "Todo"), done = list(boardId, "Done"), card = card(todo, "Write");
        assertEquals(403, status("POST", "/cards", null, "{'listId':" + todo + ",'title':'x'}"));
        assertEquals(404, status("POST", "/cards", "alice", "{'listId':999999,'title':'x'}"));
        assertEquals(400, status("POST", "/cards", "alice", "{'listId':" + todo + "}"));

        // Theme is sent in lower case and read back as "R500_D", and due is in epoch milliseconds.
        // The unknown assignee "nobody" is dropped, so only bob remains.
        String update = "{'title':'Write more','description':'d','due':1900000000000,'completed':true,'theme':'r500_d',"
                + "'isTemplate':true,'assignees':[{'name':'bob'},{'name':'nobody'}]}";
        assertEquals(403, status("PUT", "/cards/" + card, null, update));
        assertEquals(204, status("PUT", "/cards/" + card, "bob", update));
        JsonNode json = get("/cards/" + card, null);
        assertEquals("Write more d 1900000000000 true true R500_D", String.join(" ", json.get("title").asText(), json.get("description").asText(),
                json.get("due").asText(), json.get("completed").asText(), json.get("isTemplate").asText(), json.get("theme").asText()));
        assertEquals(List.of("bob"), json.get("assignees").findValuesAsText("name"));
        // An update without a title is refused.
        assertEquals(400, status("PUT", "/cards/" + card, "bob", "{'description':'x'}"));
        assertEquals(404, status("PUT", "/cards/999999", "admin", update));

        long pageId = get("/boards/" + boardId, "bob").get("pageId").asLong();
        // Marking the card as a template lists it under its page with href "#card-" plus its id,
        // so card 12 gives "#card-12".
        assertEquals("#card-" + card, get("/cards/templates?page=" + pageId, "bob").get(0).get("items").get(0).get("href").asText());
        // The card read above is inlined as the clone source: its double quotes become single
        // ones, and call turns them back. The description "d" is carried over to the copy.
        int clone = create("/cards", "bob", "{'listId':" + done + ",'title':'Copy','clone':" + json.toString().replace('"', '\'') + "}");
        assertEquals("d", get("/cards/" + clone, "bob").get("description").asText());

        assertEquals(204, status("PUT", "/cards/order", "bob", "{'listId':" + done + ",'cardOrder':[" + card + "," + clone + "]}"));
        assertEquals(card, get("/lists/" + done, "bob").get("cards").get(0).get("id").asInt());
        // cardOrder must be an array; an object is refused.
        assertEquals(400, status("PUT", "/cards/order", "bob", "{'listId':" + done + ",'cardOrder':{}}"));

        assertEquals(204, status("DELETE", "/cards/" + card, "alice", null));
        // A batch that holds the already archived card still answers 204, while a batch of only
        // the archived clone answers 404.
        assertEquals(204, status("DELETE", "/cards?ids=" + clone + "," + card, "admin", null));
        assertEquals(404, status("DELETE", "/cards?ids=" + clone, "admin", null));
    }
}
