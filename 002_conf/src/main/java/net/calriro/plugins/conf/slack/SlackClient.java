package net.calriro.plugins.conf.slack;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.calriro.plugins.conf.util.Json;

import org.codehaus.jackson.node.ObjectNode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Posts messages to a Slack incoming webhook. Failures are thrown unchecked.
 */
public class SlackClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;

    public SlackClient(String url) {
        this.url = url;
    }

    /**
     * Sends the HTML as Slack text: links become <url|text>, paragraphs and line breaks new lines.
     */
    public void sendNotification(String html) {
        ObjectNode json = Json.newObject();
        json.put("text", toSlackText(html));
        try {
            RequestBody body = RequestBody.create(JSON, Json.stringify(json));
            Request request = new Request.Builder().url(url).post(body).build();
            Response response = CLIENT.newCall(request).execute();
            response.body().close();
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Slack answered with status " + response.code());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String toSlackText(String html) {
        StringBuilder text = new StringBuilder();
        for (Node node : Jsoup.parseBodyFragment(html).body().childNodes()) {
            appendText(node, text);
        }
        return text.toString().replaceAll("[ \\t]*\\n\\s*", "\n").trim();
    }

    private static void appendText(Node node, StringBuilder text) {
        if (node instanceof TextNode) {
            text.append(escape(((TextNode) node).text()));
        } else if (node instanceof Element) {
            Element element = (Element) node;
            if ("a".equals(element.normalName()) && element.hasAttr("href")) {
                text.append('<').append(element.attr("href")).append('|').append(escape(element.text())).append('>');
                return;
            }
            if (element.isBlock() || "br".equals(element.normalName())) {
                text.append('\n');
            }
            for (Node child : element.childNodes()) {
                appendText(child, text);
            }
        }
    }

    // Slack reads &, < and > in message text as markup.
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
