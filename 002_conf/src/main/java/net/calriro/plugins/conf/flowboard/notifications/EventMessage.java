/*
 * Builds the title and HTML body of a notification for one event and locale. The body is a
 * paragraph filled from a localized envelope template with the event's action HTML and links to
 * the board and page. When an actor is given, the actor's link is added as well. Nothing after
 * construction changes a message's title or content.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import net.calriro.plugins.conf.flowboard.events.Event;

import org.apache.commons.text.StringEscapeUtils;

public class EventMessage {

    private String title;
    private String content;

    private EventMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public static EventMessage create(
            @NotNull I18nResolver i18nResolver,
            @NotNull Locale locale,
            @Nullable String actorLinkHtml,
            @NotNull String pageTitle,
            @NotNull String pageUrlPath,
            @NotNull String boardTitle,
            @NotNull Event event) {

        String title = "Flow Board: " + boardTitle;
        // The link is absolute: the site's base URL from global settings plus the page's URL path.
        String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        String pageUrl = baseUrl + pageUrlPath;
        // Page and board titles are HTML-escaped, while the action HTML and actor link are
        // inserted as already-built markup.
        String pageLinkHtml = "<a href='" + pageUrl + "' target='_blank'>" + StringEscapeUtils.escapeHtml4(pageTitle) + "</a>";
        String boardLinkHtml = "<a href='" + pageUrl + "' target='_blank'>" + StringEscapeUtils.escapeHtml4(boardTitle) + "</a>";
        String content = "<p>";
        if (actorLinkHtml != null) {
            content += i18nResolver.getText(
                    locale,
                    "fb.events.message-envelope.with-actor",
                    new Serializable[]{
                            event.getActionHtml(locale),
                            boardLinkHtml,
                            pageLinkHtml,
                            actorLinkHtml
                    }
            );
        } else {
            content += i18nResolver.getText(
                    locale,
                    "fb.events.message-envelope.without-actor",
                    new Serializable[]{
                            event.getActionHtml(locale),
                            boardLinkHtml,
                            pageLinkHtml
                    }
            );
        }
        // Each body ends with a newline, so bodies joined back to back by
        // AbstractMultiEventNotifier stay separated.
        content += ".</p>\n";

        return new EventMessage(title, content);
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

}
