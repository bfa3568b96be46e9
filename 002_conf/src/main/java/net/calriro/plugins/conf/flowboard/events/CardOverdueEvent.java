/*
 * Notifies that a card is past its due date. When that holds is decided elsewhere; this class only
 * renders the message and reads the overdue flag.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardOverdueEvent extends CardDueDateEvent {
    public CardOverdueEvent(
            final I18nResolver i18nResolver,
            final ContentEntityObject sourceObject,
            final Card card,
            final Iterable<ArtemisUser> watchers) {
        super(i18nResolver, sourceObject, card, watchers);
    }

    @Override
    public boolean isEnabled(final Configuration configuration) {
        // Independent of the due-soon flag, so a configuration can enable one reminder and not the
        // other.
        return configuration.getEventCardOverdue();
    }

    @Override
    public String getActionHtml(final Locale locale) {
        return this.i18nResolver.getText(locale, "fb.events.card-overdue", getCardAnchorTag());
    }
}
