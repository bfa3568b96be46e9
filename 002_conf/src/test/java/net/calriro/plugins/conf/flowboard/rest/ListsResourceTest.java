/*
 * Checks the list endpoints (create, update, order and archive) and the licence gate on the
 * due-date automation fields. The first test goes through REST only. The second builds a
 * ListsServiceImpl from the plug-in's own beans plus Licensed.LICENSE, updates through it
 * directly, and reads the result back over REST.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;
import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.databind.JsonNode;

import net.calriro.plugins.conf.flowboard.Licensed;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.ListsService;
import net.calriro.plugins.conf.flowboard.db.ListsServiceImpl;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;

import org.junit.jupiter.api.Test;

class ListsResourceTest {
    /**
     * The tail of a JSON object, appended after a title field, that asks for a due date two days
     * out.
     */
    private static final String AUTOMATION = "'autoDueDateOffset':2,'autoDueDateOffsetUnits':'days'}";

    @Test
    void listsAreCreatedUpdatedOrderedAndArchived() {
        int boardId = board("Lists");
        int first = list(boardId, "First"), second = list(boardId, "Second");
        assertEquals(403, status("POST", "/lists", null, "{'boardId':" + boardId + ",'title':'x'}"));
        assertEquals(404, status("POST", "/lists", "alice", "{'boardId':999999,'title':'x'}"));
        assertEquals(400, status("POST", "/lists", "alice", "{'boardId':" + boardId + "}"));
        // unlicensed, only the title is saved
        assertEquals(204, status("PUT", "/lists/" + first, "bob", "{'title':'Renamed'," + AUTOMATION));
        JsonNode list = get("/lists/" + first, null);
        assertEquals("Renamed", list.get("title").asText());
        assertEquals(0, list.get("autoDueDateOffset").asInt());
        assertEquals(404, status("PUT", "/lists/999999", "admin", "{'title':'x'}"));

        // Puts Second ahead of First; the board read below confirms the new order.
        String order = "{'boardId':" + boardId + ",'listOrder':[" + second + "," + first + "]}";
        assertEquals(403, status("PUT", "/lists/order", null, order));
        assertEquals(204, status("PUT", "/lists/order", "alice", order));
        assertEquals(second, get("/boards/" + boardId, "bob").get("lists").get(0).get("id").asInt());
        // List ids given as strings are refused.
        assertEquals(400, status("PUT", "/lists/order", "alice", "{'boardId':" + boardId + ",'listOrder':['" + first + "']}"));
        assertEquals(204, status("DELETE", "/lists/" + first, "alice", null));
        // An archived list is no longer found, even by admin.
        assertEquals(404, status("GET", "/lists/" + first, "admin", null));
    }

    @Test
    void automationFieldsAreSavedWhenLicensed() throws Exception {
        int listId = list(board("Lists licensed"), "Auto");
        // The beans come from the FLOW_BOARD context, so this service writes where the REST
        // endpoints read.
        ListsService licensed = new ListsServiceImpl(bean(FLOW_BOARD, CardsService.class), bean(FLOW_BOARD, UsersService.class),
                bean(FLOW_BOARD, ActiveObjects.class), Licensed.LICENSE);
        // Json.parseObject does not go through call, so the quote swap is done here by hand.
        licensed.update(listId, Json.parseObject(("{'title':'Auto'," + AUTOMATION).replace('\'', '"')));
        JsonNode list = get("/lists/" + listId, "bob");
        assertEquals(2, list.get("autoDueDateOffset").asInt());
        assertEquals("days", list.get("autoDueDateOffsetUnits").asText());
    }
}
