/*
 * Reports that a card was deleted, with a message that carries only the card anchor, and is
 * governed by the card-deleted configuration flag.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardDeletedEvent extends AggregatableCardEvent {
	public CardDeletedEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject, final Card card,
			final Iterable<ArtemisUser> watchers) {
		super(i18nResolver, sourceObject, card, watchers);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// The anchor comes from the inherited getCardAnchorTag and fills the first placeholder as
		// ready HTML, unescaped.
		return this.i18nResolver.getText(locale, "fb.events.card-deleted", getCardAnchorTag());
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		return configuration.getEventCardDeleted();
	}
}
