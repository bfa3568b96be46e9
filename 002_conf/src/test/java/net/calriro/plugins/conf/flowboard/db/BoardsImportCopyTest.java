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
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Json;

import org.junit.jupiter.api.Test;

class BoardsImportCopyTest {

    private static String macro(String name, String origin) {
        return "<ac:structured-macro ac:name=\"flow-board\"><ac:parameter ac:name=\"name\">" + name + "</ac:parameter>"
                + (origin == null ? "" : "<ac:parameter ac:name=\"originPage\">" + origin + "</ac:parameter>") + "</ac:structured-macro>";
    }

    private static Board board(String title) {
        TestHost.as("admin");
        long pageId = TestHost.page("FBI", title, macro("io", null));
        return bean(FLOW_BOARD, BoardsService.class).create("io", pageId, title, false, false, BoardTheme.teal);
    }

    private static String lists(Board board) {
        Board found = bean(FLOW_BOARD, BoardsService.class).find(board.getID());
        return Arrays.stream(found.getLists()).map(list -> list.getTitle() + Arrays.stream(list.getCards())
                .map(Card::getTitle).collect(Collectors.toList())).collect(Collectors.joining(","));
    }

    @Test
    void importCopyAndClearStayBehindTheLicenceCheck() {
        Board board = board("Unlicensed io");
        String path = "/rest/flowboard/1.0/boards/" + board.getID();
        for (HttpResponse<String> answer : new HttpResponse[]{http("POST", path + "/import", "admin", "{\"title\":\"x\"}"),
                http("POST", path + "/copy", "admin", "{}"), http("DELETE", path, "admin", null), http("DELETE", path, "bob", null)}) {
            assertEquals(403, answer.statusCode());
            assertEquals("Flow Board is not licensed.", answer.body());
        }
    }

    @Test
    void importCopyAndClearReplaceTheBoardsContent() throws Exception {
        BoardsService boards = bean(FLOW_BOARD, BoardsService.class);
        Board source = board("Import target");
        boards.importJson(Json.parseObject("{\"title\":\"Imported\",\"compact\":false,\"theme\":\"blue\","
                + "\"lists\":[{\"title\":\"Todo\",\"cards\":[{\"title\":\"One\"},{\"title\":\"Two\"}]},{\"title\":\"Done\"}]}"), source);
        assertEquals("Todo[One, Two],Done[]", lists(source));
        assertTrue(http("GET", "/pages/" + source.getPageId() + "?format=storage", "admin", null).body()
                .contains("<ac:parameter ac:name=\"title\">Imported</ac:parameter>"));

        Board copy = board("Copy target");
        boards.copy(boards.find(source.getID()), copy);
        assertEquals("Todo[One, Two],Done[]", lists(copy));
        assertEquals("Imported", boards.find(copy.getID()).getTitle());

        boards.clear(boards.find(copy.getID()));
        assertEquals("", lists(copy));
        assertEquals("Todo[One, Two],Done[]", lists(source));
    }

    /** The macro as a licensed install runs it. */
    static class LicensedMacro extends FlowBoardMacro {
        LicensedMacro() {
            super(bean(FLOW_BOARD, BoardsService.class), bean(FLOW_BOARD, FormatSettingsManager.class), bean(FLOW_BOARD, PermissionsService.class),
                    bean(FLOW_BOARD, UsersService.class), bean(FLOW_BOARD, MacrosService.class), Licensed.LICENSE,
                    bean(FLOW_BOARD, TimeZoneManager.class));
        }
    }

    @Test
    void aNewBoardOfTheMacroIsCopiedFromItsOriginPage() throws Exception {
        Board source = board("Origin page");
        bean(FLOW_BOARD, ListsService.class).create(source, "From origin");
        long pageId = TestHost.page("FBI", "Copied page", macro("io", String.valueOf(source.getPageId())));
        Macro original = RUNNER.macros().put("flow-board", new LicensedMacro());
        try {
            assertEquals(200, http("GET", "/pages/" + pageId, "admin", null).statusCode());
        } finally {
            RUNNER.macros().put("flow-board", original);
        }
        assertEquals("From origin[]", lists(bean(FLOW_BOARD, BoardsService.class).find(pageId, "io")));
        assertTrue(http("GET", "/pages/" + pageId + "?format=storage", "admin", null).body()
                .contains("<ac:parameter ac:name=\"originPage\">" + pageId + "</ac:parameter>"));
    }
}
