/*
 * Captures what a notification needs about one event: the actor's link HTML, the page title and
 * URL path, the board title and the event itself. These are copied out of the page and board at
 * construction. getMessage then builds a fresh EventMessage from these captured values for any
 * locale, on each call.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import net.calriro.plugins.conf.flowboard.db.Board;
import net.calriro.plugins.conf.flowboard.events.Event;
import net.calriro.plugins.conf.users.ArtemisUser;

public class EventContext {

    private final I18nResolver i18nResolver;
    private final String actorLinkHtml;
    private final String pageTitle;
    private final String pageUrlPath;
    private final String boardTitle;
    private final Event event;

    public EventContext(
            @NotNull I18nResolver i18nResolver,
            @Nullable ArtemisUser actor,
            @NotNull ContentEntityObject contentEntityObject,
            @NotNull Board board,
            @NotNull Event event) {
        this.i18nResolver = i18nResolver;
        // A null actor stays null, which makes EventMessage choose the envelope template without
        // an actor.
        this.actorLinkHtml = actor != null ? actor.getLinkHtml() : null;
        this.pageTitle = contentEntityObject.getTitle();
        this.pageUrlPath = contentEntityObject.getUrlPath();
        this.boardTitle = board.getTitle();
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public EventMessage getMessage(Locale locale) {
        return EventMessage.create(i18nResolver, locale, actorLinkHtml, pageTitle, pageUrlPath, boardTitle, event);
    }

}
