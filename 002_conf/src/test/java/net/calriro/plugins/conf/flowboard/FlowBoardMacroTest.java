package net.calriro.plugins.conf.flowboard;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;
import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.boardId;
import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.get;
import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.macro;
import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.fasterxml.jackson.databind.JsonNode;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.users.UsersService;

import org.junit.jupiter.api.Test;

class FlowBoardMacroTest {

    @Test
    void firstViewCreatesTheBoardUnlicensedAndLaterViewsUpdateIt() {
        String body = macro("name", "m", "title", "First", "compact", "true", "theme", "red", "shouldDisplayCreator", "true");
        long pageId = TestHost.page("FBM", "Macro board", body);
        String html = view(pageId, "alice");
        // unlicensed, the settings are forced off/teal and the licence message shows
        assertTrue(html.contains("data-compact=\"false\"") && html.contains("data-board-theme=\"teal\"")
                && html.contains("data-should-display-creator=\"false\"") && html.contains("data-licensed=\"false\""), html);
        assertTrue(html.contains("flowboard-license-message"), html);
        int boardId = boardId(html);
        JsonNode board = get("/boards/" + boardId + "?expand=card", "alice");
        assertEquals("First", board.get("title").asText());
        assertEquals(pageId, board.get("pageId").asLong());
        assertEquals(0, board.get("lists").size());
        assertTrue(TestHost.http("GET", "/pages/" + pageId + "?format=storage", "alice", null).body()
                .contains("<ac:parameter ac:name=\"originPage\">" + pageId + "</ac:parameter>"));

        TestHost.page("FBM", "Macro board", macro("name", "m", "title", "Second", "originPage", String.valueOf(pageId)));
        html = view(pageId, null);
        assertEquals(boardId, boardId(html));
        assertTrue(html.contains("data-read-only=\"true\""), html);
        assertEquals("Second", get("/boards/" + boardId, "alice").get("title").asText());
    }

    @Test
    void twoMacrosOfOneNameGiveTheErrorView() {
        long pageId = TestHost.page("FBM", "Two boards", macro("name", "same") + macro("name", "same"));
        String html = view(pageId, "alice");
        assertTrue(html.contains("Multiple flow-board macros with the same name"), html);
        assertFalse(html.contains("data-board-id"), html);
    }

    @Test
    void licensedCompactBoardStartsWithItems() {
        LicenseService licensed = new LicenseService() {
            @Override
            public boolean isLicensed() {
                return true;
            }

            @Override
            public String renderLicenseInfo() {
                return "";
            }
        };
        Macro unlicensed = TestHost.RUNNER.macros().get(FlowBoardMacro.MACRO_NAME);
        TestHost.RUNNER.macros().put(FlowBoardMacro.MACRO_NAME, new FlowBoardMacro(bean(FLOW_BOARD, BoardsService.class),
                bean(FLOW_BOARD, FormatSettingsManager.class), bean(FLOW_BOARD, PermissionsService.class), bean(FLOW_BOARD, UsersService.class),
                bean(FLOW_BOARD, MacrosService.class), licensed, bean(FLOW_BOARD, TimeZoneManager.class)));
        try {
            long pageId = TestHost.page("FBM", "Compact board", macro("name", "c", "compact", "true", "theme", "red", "shouldDisplayCreator", "true"));
            String html = view(pageId, "alice");
            assertTrue(html.contains("data-compact=\"true\"") && html.contains("data-board-theme=\"red\"")
                    && html.contains("data-should-display-creator=\"true\"") && !html.contains("flowboard-license-message"), html);
            JsonNode board = get("/boards/" + boardId(html), "alice");
            assertEquals("red", board.get("theme").asText());
            assertEquals(1, board.get("lists").size());
            assertEquals("Items", board.get("lists").get(0).get("title").asText());
        } finally {
            TestHost.RUNNER.macros().put(FlowBoardMacro.MACRO_NAME, unlicensed);
        }
    }
}
