package net.calriro.plugins.conf.slack;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.calriro.plugins.conf.util.Json;
import net.calriro.plugins.conf.util.Webhooks;

import org.codehaus.jackson.node.ObjectNode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Posts messages to a Slack incoming webhook, as the other webhooks are posted: a failing request
 * is thrown unchecked, a status outside 200 to 299 is logged.
 */
public class SlackClient {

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
            Webhooks.post(url, Json.stringify(json));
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
