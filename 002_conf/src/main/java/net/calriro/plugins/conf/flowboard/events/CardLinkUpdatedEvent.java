/*
 * Reports that a link on a card was changed, with a message that carries just the card anchor.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardLinkUpdatedEvent extends CardLinkEvent {
    public CardLinkUpdatedEvent(
            final I18nResolver i18nResolver,
            final ContentEntityObject sourceObject,
            final Card card,
            final Iterable<ArtemisUser> watchers,
            final CardLink cardLink) {
        super(i18nResolver, sourceObject, card, watchers, cardLink);
    }

    @Override
    public String getActionHtml(final Locale locale) {
        // None of the link's stored fields are passed, so the message cannot say which link
        // changed.
        return this.i18nResolver.getText(locale, "fb.events.card-link-updated", getCardAnchorTag());
    }

    @Override
    public boolean isEnabled(final Configuration configuration) {
        // Gives the same answer as CardLinkEvent: link updates follow the card-updated flag, not a
        // link-specific one.
        return configuration.getEventCardUpdated();
    }
}
