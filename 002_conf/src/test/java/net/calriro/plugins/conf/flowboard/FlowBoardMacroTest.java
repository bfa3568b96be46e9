/*
 * Renders the flow board macro on test pages. It checks what the first and later views do to the
 * board, how licensing forces the display settings, and how duplicate macro names are rejected.
 * The second test puts a licensed macro into the runner's macro registry and puts the unlicensed
 * one back in finally, so other tests keep rendering unlicensed.
 */
package net.calriro.plugins.conf.flowboard;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;
import static net.calriro.plugins.conf.flowboard.rest.FlowBoardRest.*;
import static org.junit.jupiter.api.Assertions.*;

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
    /**
     * The settings attributes expected when unlicensed, in the order they appear in the HTML.
     */
    private static final String FORCED = "data-board-theme=\"teal\" data-compact=\"false\" data-should-display-creator=\"false\" data-licensed=\"false\"";

    private static String settings(String html) {
        // Keeps only the span from data-board-theme through data-licensed, with (?s) letting the
        // match cross lines, and collapses whitespace, so the span compares as one string.
        return html.replaceAll("(?s).*?(data-board-theme.*?data-licensed=\"\\w+\").*", "$1").replaceAll("\\s+", " ");
    }

    @Test
    void firstViewCreatesTheBoardLaterViewsUpdateIt() {
        // Asks for compact, a red theme and creator display, which the unlicensed macro overrides.
        long pageId = TestHost.page("FBM", "Macro board", macro("name", "m", "title", "First", "compact", "true", "theme", "red", "shouldDisplayCreator", "true"));
        String html = view(pageId, "alice");
        // unlicensed, the settings are forced off/teal and the licence message shows
        assertEquals(FORCED, settings(html));
        assertTrue(html.contains("flowboard-license-message"), html);
        int boardId = boardId(html);
        assertEquals("First", get("/boards/" + boardId, "alice").get("title").asText());
        // The first view writes the page id into the macro's originPage parameter in the stored
        // page.
        assertTrue(TestHost.http("GET", "/pages/" + pageId + "?format=storage", "alice", null).body().contains("originPage\">" + pageId + "<"));

        // Saving the page again with that originPage and a new title reuses the same board and
        // updates its title.
        TestHost.page("FBM", "Macro board", macro("name", "m", "title", "Second", "originPage", String.valueOf(pageId)));
        html = view(pageId, null);
        assertEquals(boardId, boardId(html));
        // An anonymous view renders the board read-only.
        assertTrue(html.contains("data-read-only=\"true\""), html);
        assertEquals("Second", get("/boards/" + boardId, "alice").get("title").asText());

        pageId = TestHost.page("FBM", "Two boards", macro("name", "same") + macro("name", "same"));
        html = view(pageId, "alice");
        // When two macros share a name, only the error is rendered and no board id.
        assertTrue(html.contains("Multiple flow-board macros with the same name") && !html.contains("data-board-id"), html);
        // two macros without a name share the name ""
        html = view(TestHost.page("FBM", "Two unnamed boards", macro("title", "One") + macro("title", "Two")), "alice");
        assertTrue(html.contains("Multiple flow-board macros with the same name") && !html.contains("data-board-id"), html);
    }

    @Test
    void licensedCompactBoardStartsWithItems() {
        Macro unlicensed = TestHost.RUNNER.macros().get(FlowBoardMacro.MACRO_NAME);
        TestHost.RUNNER.macros().put(FlowBoardMacro.MACRO_NAME, new FlowBoardMacro(bean(FLOW_BOARD, BoardsService.class),
                bean(FLOW_BOARD, FormatSettingsManager.class), bean(FLOW_BOARD, PermissionsService.class), bean(FLOW_BOARD, UsersService.class),
                bean(FLOW_BOARD, MacrosService.class), Licensed.LICENSE, bean(FLOW_BOARD, TimeZoneManager.class)));
        try {
            String html = view(TestHost.page("FBM", "Compact board", macro("name", "c", "compact", "true", "theme", "red", "shouldDisplayCreator", "true")), "alice");
            // Licensed, the requested settings pass through: the theme becomes red and every false
            // flag, licensed included, becomes true.
            assertEquals(FORCED.replace("teal", "red").replace("false", "true"), settings(html));
            assertFalse(html.contains("flowboard-license-message"), html);
            // A licensed compact board is created with exactly one list, titled Items.
            JsonNode lists = get("/boards/" + boardId(html), "alice").get("lists");
            assertEquals(1, lists.size());
            assertEquals("Items", lists.get(0).get("title").asText());
        } finally {
            TestHost.RUNNER.macros().put(FlowBoardMacro.MACRO_NAME, unlicensed);
        }
    }
}
