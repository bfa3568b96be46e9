/*
 * Reports that an archived card was restored, with a message carrying only the card anchor, and is
 * gated by the card-unarchived configuration flag.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardUnarchivedEvent extends AggregatableCardEvent {
    public CardUnarchivedEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject, final Card card,
            final Iterable<ArtemisUser> watchers) {
        super(i18nResolver, sourceObject, card, watchers);
    }

    @Override
    public String getActionHtml(final Locale locale) {
        return this.i18nResolver.getText(locale, "fb.events.card-unarchived", getCardAnchorTag());
    }

    @Override
    public boolean isEnabled(final Configuration configuration) {
        // This flag alone decides; the card-updated setting does not affect whether an unarchive
        // is reported.
        return configuration.getEventCardUnarchived();
    }
}
