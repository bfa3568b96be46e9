/*
 * Checks board import, copy and clear from two sides. Over HTTP, the REST routes for these answer
 * 403 on the unlicensed test host. Called on BoardsService directly, the same operations still
 * replace a board's content and update its macro. A second test swaps in a licensed flow-board
 * macro and views a page whose macro names another board's page as its origin. Viewing that page
 * makes the macro create a board copied from the origin. All boards here live on pages in space
 * FBI and share the macro name "io", so the page id is what tells them apart.
 */
package net.calriro.plugins.conf.flowboard.db;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.RUNNER;
import static net.calriro.plugins.conf.TestHost.bean;
import static net.calriro.plugins.conf.TestHost.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.FlowBoardMacro;
import net.calriro.plugins.conf.flowboard.Licensed;
import net.calriro.plugins.conf.flowboard.MacrosService;
import net.calriro.plugins.conf.flowboard.rest.FlowBoardRest;
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;

import org.junit.jupiter.api.Test;

class BoardsImportCopyTest {
    /**
     * The plug-in's own BoardsService bean, used for both setup and checks.
     */
    private final BoardsService boards = bean(FLOW_BOARD, BoardsService.class);

    /**
     * Creates a page in FBI whose body is a flow-board macro with name "io" and the given
     * originPage, and returns its page id.
     */
    private static long page(String title, String originPage) {
        return TestHost.page("FBI", title, FlowBoardRest.macro("name", "io", "originPage", originPage));
    }

    /**
     * Switches to admin before creating the board. The board gets an empty originPage, so no copy
     * is made.
     */
    private Board board(String title) {
        TestHost.as("admin");
        return boards.create("io", page(title, ""), title, false, false, BoardTheme.teal);
    }

    private String lists(Board board) {
        return Arrays.stream(boards.find(board.getID()).getLists()).map(list -> list.getTitle()
                + Arrays.stream(list.getCards()).map(Card::getTitle).collect(Collectors.toList())).collect(Collectors.joining(","));
    }

    @Test
    void importCopyAndClearReplaceTheBoardsContentBehindTheLicenceCheck() throws Exception {
        Board source = board("Import target");
        String path = "/rest/flowboard/1.0/boards/" + source.getID();
        // Each row holds the method, the path suffix and the body. DELETE sends a null body, and
        // all three calls must be refused with the same 403 message.
        for (String[] call : new String[][]{{"POST", "/import", "{}"}, {"POST", "/copy", "{}"}, {"DELETE", "", null}}) {
            HttpResponse<String> answer = http(call[0], path + call[1], "admin", call[2]);
            assertEquals("403 Flow Board is not licensed.", answer.statusCode() + " " + answer.body());
        }

        // The service call itself is not gated: the import replaces the source board's lists and
        // cards.
        boards.importJson(Json.parseObject("{\"title\":\"Imported\",\"theme\":\"blue\","
                + "\"lists\":[{\"title\":\"Todo\",\"cards\":[{\"title\":\"One\"},{\"title\":\"Two\"}]},{\"title\":\"Done\"}]}"), source);
        assertEquals("Todo[One, Two],Done[]", lists(source));
        // Importing also rewrites the board's macro on its page, so the page's storage format now
        // carries the imported title.
        assertTrue(http("GET", "/pages/" + source.getPageId() + "?format=storage", "admin", null).body()
                .contains("<ac:parameter ac:name=\"title\">Imported</ac:parameter>"));

        Board copy = board("Copy target");
        // The copy takes the source's lists and cards and its title, "Imported".
        boards.copy(boards.find(source.getID()), copy);
        assertEquals("Todo[One, Two],Done[] Imported", lists(copy) + " " + boards.find(copy.getID()).getTitle());
        // After clear, the copy renders as "" while the source is untouched, hence the leading
        // space in the expected string.
        boards.clear(boards.find(copy.getID()));
        assertEquals(" Todo[One, Two],Done[]", lists(copy) + " " + lists(source));
    }

    @Test
    void aNewBoardOfTheMacroIsCopiedFromItsOriginPage() {
        Board source = board("Origin page");
        bean(FLOW_BOARD, ListsService.class).create(source, "From origin");
        // The new page's macro names the source board's page as its origin.
        long pageId = page("Copied page", String.valueOf(source.getPageId()));
        // the macro as a licensed install runs it
        Macro original = RUNNER.macros().put("flow-board", new FlowBoardMacro(boards, bean(FLOW_BOARD, FormatSettingsManager.class),
                bean(FLOW_BOARD, PermissionsService.class), bean(FLOW_BOARD, UsersService.class), bean(FLOW_BOARD, MacrosService.class),
                Licensed.LICENSE, bean(FLOW_BOARD, TimeZoneManager.class)));
        // RUNNER.macros().put returns the macro it replaced. The finally block puts that one back,
        // so later tests see the unlicensed macro even if the assertion fails.
        try {
            // Viewing the page runs the swapped-in macro, which creates the page's board and
            // copies the origin board's lists into it.
            assertEquals(200, http("GET", "/pages/" + pageId, "admin", null).statusCode());
        } finally {
            RUNNER.macros().put("flow-board", original);
        }
        // The new board is found by its page id and macro name "io", and it holds the list added
        // to the source.
        assertEquals("From origin[]", lists(boards.find(pageId, "io")));
        // After the copy, the macro's originPage parameter holds the new page's own id.
        assertTrue(http("GET", "/pages/" + pageId + "?format=storage", "admin", null).body()
                .contains("<ac:parameter ac:name=\"originPage\">" + pageId + "</ac:parameter>"));
    }
}
