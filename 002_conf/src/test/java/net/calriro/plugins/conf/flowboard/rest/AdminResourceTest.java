/*
 * Drives the admin boards REST resource over HTTP as admin. It checks the export download with its
 * attachment header, the update of title and theme, the paged and searchable datatable, and
 * delete, which removes the board's cards and answers 404 when repeated. A second test checks the
 * status codes for a non-admin, an anonymous caller, truncated JSON and a board id that does not
 * exist.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;
import static net.calriro.plugins.conf.TestHost.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.net.http.HttpResponse;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.db.BoardTheme;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.ListsService;

import org.junit.jupiter.api.Test;

class AdminResourceTest {
    private static final String BOARDS = "/rest/flowboard/1.0/admin/boards";

    @Test
    void adminsExportUpdateListAndDeleteBoards() {
        TestHost.as("admin");
        long pageId = TestHost.page("FBA", "Admin boards page", "<p>boards</p>");
        // The "zq" suffix, later changed to "zr", makes this board the only match for the
        // datatable search below.
        Board board = bean(FLOW_BOARD, BoardsService.class).create("adm", pageId, "Admin board zq", false, false, BoardTheme.teal);
        // The card is created with a null creator.
        Card card = bean(FLOW_BOARD, CardsService.class).create(bean(FLOW_BOARD, ListsService.class).create(board, "Adm list"), "Adm card", null);

        HttpResponse<String> export = http("GET", BOARDS, "admin", null);
        assertEquals(200, export.statusCode());
        // The export is sent as a download whose file name starts with "FlowBoards-".
        assertTrue(export.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename=FlowBoards-"));
        assertTrue(export.body().contains("\"title\":\"Admin board zq\"") && export.body().contains("\"title\":\"Adm card\""), export.body());

        // The update answers 204 with no body.
        assertEquals(204, http("POST", BOARDS + "/" + board.getID(), "admin", "{\"title\":\"Admin board zr\",\"theme\":\"blue\"}").statusCode());
        // The datatable echoes draw back, and the search "Admin board z" must leave exactly one
        // record, carrying the updated title.
        HttpResponse<String> table = http("GET", BOARDS + "/datatable?draw=7&search=Admin%20board%20z&orderColumn=1&orderDir=desc", "admin", null);
        assertEquals(200, table.statusCode());
        assertTrue(table.body().startsWith("{\"draw\":7,") && table.body().contains("\"recordsFiltered\":1,")
                && table.body().contains("\"title\":\"Admin board zr\""), table.body());

        assertEquals(204, http("DELETE", BOARDS + "/" + board.getID(), "admin", null).statusCode());
        // Deleting the board also removes its card's row.
        assertEquals(0, bean(FLOW_BOARD, ActiveObjects.class).count(Card.class, "ID = ?", card.getID()));
        // Deleting again finds no board and answers 404.
        assertEquals(404, http("DELETE", BOARDS + "/" + board.getID(), "admin", null).statusCode());
    }

    @Test
    void othersAreRefusedAndBadRequestsAnswered() {
        // alice is refused with 403 on every route, even for board id 1.
        assertEquals(403, http("GET", BOARDS, "alice", null).statusCode());
        assertEquals(403, http("GET", BOARDS + "/datatable", "alice", null).statusCode());
        assertEquals(403, http("POST", BOARDS + "/1", "alice", "{}").statusCode());
        assertEquals(403, http("DELETE", BOARDS + "/1", "alice", null).statusCode());
        // A call with no user answers 401 rather than 403.
        assertEquals(401, http("GET", BOARDS, null, null).statusCode());
        // A truncated JSON body is answered with 400.
        assertEquals(400, http("POST", BOARDS + "/1", "admin", "{\"title\":").statusCode());
        assertEquals(404, http("POST", BOARDS + "/999999", "admin", "{\"title\":\"x\"}").statusCode());
    }
}
