/*
 * Generic notice that a card changed, without saying what changed. Several more specific events in
 * this package are gated by the same card-updated flag checked here.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

/**
 * An event for an update to a card.
 */
public class CardUpdatedEvent extends AggregatableCardEvent {
	public CardUpdatedEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject, final Card card,
			final Iterable<ArtemisUser> watchers) {
		super(i18nResolver, sourceObject, card, watchers);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// No detail of the change is passed, only the card anchor as ready HTML.
		return this.i18nResolver.getText(locale, "fb.events.card-updated", getCardAnchorTag());
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		return configuration.getEventCardUpdated();
	}
}
