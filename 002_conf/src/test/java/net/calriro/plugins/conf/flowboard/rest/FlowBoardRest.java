package net.calriro.plugins.conf.flowboard.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calriro.plugins.conf.TestHost;

/** Flow Board's REST API and boards on pages, as the tests drive them through the runner. */
public final class FlowBoardRest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern BOARD_ID = Pattern.compile("data-board-id=\"flowboard-(\\d+)\"");

    private FlowBoardRest() {
    }

    /** A request to /rest/flowboard/1.0 + path as that user (null = anonymous). */
    public static HttpResponse<String> call(String method, String path, String user, String body) {
        return TestHost.http(method, "/rest/flowboard/1.0" + path, user, body);
    }

    /** The JSON body of a GET that must answer 200. */
    public static JsonNode get(String path, String user) {
        return json(200, call("GET", path, user, null));
    }

    public static JsonNode json(int status, HttpResponse<String> response) {
        if (response.statusCode() != status) {
            throw new AssertionError("expected " + status + " but was " + response.statusCode() + ": " + response.body());
        }
        try {
            return JSON.readTree(response.body());
        } catch (Exception e) {
            throw new AssertionError(response.body(), e);
        }
    }

    /** The storage format of a flow-board macro with these parameters (name, value, name, value...). */
    public static String macro(String... parameters) {
        StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"flow-board\">");
        for (int i = 0; i < parameters.length; i += 2) {
            macro.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        return macro.append("</ac:structured-macro>").toString();
    }

    /** The page as that user sees it, macros run. */
    public static String view(long pageId, String user) {
        return TestHost.http("GET", "/pages/" + pageId, user, null).body();
    }

    /** The id of the board the page's view shows. */
    public static int boardId(String html) {
        Matcher matcher = BOARD_ID.matcher(html);
        if (!matcher.find()) {
            throw new AssertionError("no board in " + html);
        }
        return Integer.parseInt(matcher.group(1));
    }

    /** A page of that title in space FBT with one board, made by its first view; answers the board id. */
    public static int board(String title) {
        return boardId(view(TestHost.page("FBT", title, macro("name", "b", "title", title)), "admin"));
    }

    /** Creates a list or card (or a part of a card) as that user; answers its id. */
    public static int create(String path, String user, String body) {
        return json(200, call("POST", path, user, body)).get("id").asInt();
    }
}
