/*
 * Helpers used by all the REST tests here. call sends a request through TestHost.http under the
 * plug-in's REST base; status, json, get and create narrow the answer to what a test asserts.
 * board, list and card build fixtures in that order: a board exists only once a page holding the
 * macro is viewed, a list needs its board id, and a card needs its list id. restrict changes page
 * permissions through the host's HostPermissions service.
 */
package net.calriro.plugins.conf.flowboard.rest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calriro.plugins.conf.TestHost;

import stubs.Host;
import stubs.HostPermissions;

/** Flow Board's REST API and boards on pages, as the tests drive them through the runner. */
public final class FlowBoardRest {
    private FlowBoardRest() {
    }

    /** A request to /rest/flowboard/1.0 + path as that user (null = anonymous); ' in the body stands for ". */
    public static HttpResponse<String> call(String method, String path, String user, String body) {
        // Every ' becomes ", so "{'title':'L'}" is sent as {"title":"L"}. A value that itself
        // contains ' is therefore sent as a ".
        return TestHost.http(method, "/rest/flowboard/1.0" + path, user, body == null ? null : body.replace('\'', '"'));
    }

    public static int status(String method, String path, String user, String body) {
        return call(method, path, user, body).statusCode();
    }

    public static JsonNode json(String method, String path, String user, String body) {
        HttpResponse<String> response = call(method, path, user, body);
        try {
            // A non-200 body gets the prefix "failed: ", which makes readTree throw. So any other
            // status, 204 included, ends in an AssertionError that carries the status and the
            // body.
            return new ObjectMapper().readTree(response.statusCode() == 200 ? response.body() : "failed: " + response.body());
        } catch (Exception e) {
            throw new AssertionError(response.statusCode() + " " + response.body(), e);
        }
    }

    public static JsonNode get(String path, String user) {
        return json("GET", path, user, null);
    }

    public static int create(String path, String user, String body) {
        // Expects a 200 answer whose JSON holds the new entity's id.
        return json("POST", path, user, body).get("id").asInt();
    }

    /** A flow-board macro with these parameters (name, value, name, value...). */
    public static String macro(String... parameters) {
        StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"flow-board\">");
        // Parameters come in name/value pairs, so macro("name", "b") gives one ac:parameter named
        // "name" with value b. An odd count throws ArrayIndexOutOfBoundsException at the last
        // name.
        for (int i = 0; i < parameters.length; i += 2) {
            macro.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        return macro.append("</ac:structured-macro>").toString();
    }

    public static String view(long pageId, String user) {
        // The page is rendered by the host itself, outside the REST base path.
        return TestHost.http("GET", "/pages/" + pageId, user, null).body();
    }

    public static int boardId(String html) {
        // Takes the first board id in the page, so data-board-id="flowboard-17" gives 17. If none
        // is found, the assertion fails and shows the whole page.
        Matcher matcher = Pattern.compile("data-board-id=\"flowboard-(\\d+)\"").matcher(html);
        assertTrue(matcher.find(), html);
        return Integer.parseInt(matcher.group(1));
    }

    /** A board on a page of that title in space FBT, made by the page's first view; answers its id. */
    public static int board(String title) {
        // Viewed as admin; the page lies in space FBT, and its macro's title equals the page
        // title.
        return boardId(view(TestHost.page("FBT", title, macro("name", "b", "title", title)), "admin"));
    }

    public static int list(int boardId, String title) {
        // Lists and cards are made as alice, the user the tests later treat as a writer.
        return create("/lists", "alice", "{'boardId':" + boardId + ",'title':'" + title + "'}");
    }

    public static int card(int listId, String title) {
        return create("/cards", "alice", "{'listId':" + listId + ",'title':'" + title + "'}");
    }

    public static void restrict(long pageId, String... users) {
        // Set.of throws on a repeated user name.
        Host.get().service(HostPermissions.class).restrict(pageId, Set.of(users));
    }
}
