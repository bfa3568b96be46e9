/*
 * Notifies that a card's due date is near. Nothing here decides when that holds; this class only
 * renders the message and checks the due-soon flag.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardDueSoonEvent extends CardDueDateEvent {
    public CardDueSoonEvent(
            final I18nResolver i18nResolver,
            final ContentEntityObject sourceObject,
            final Card card,
            final Iterable<ArtemisUser> watchers) {
        super(i18nResolver, sourceObject, card, watchers);
    }

    @Override
    public boolean isEnabled(final Configuration configuration) {
        return configuration.getEventCardDueSoon();
    }

    @Override
    public String getActionHtml(final Locale locale) {
        // The message key takes just the card anchor; no date value is formatted into the text.
        return this.i18nResolver.getText(locale, "fb.events.card-due-soon", getCardAnchorTag());
    }
}
