/*
 * Reports that a link was removed from a card; its enable check is CardLinkEvent's card-updated
 * flag.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardLinkDeletedEvent extends CardLinkEvent {
	public CardLinkDeletedEvent(
			final I18nResolver i18nResolver,
			final ContentEntityObject sourceObject,
			final Card card,
			final Iterable<ArtemisUser> watchers,
			final CardLink cardLink) {
		super(i18nResolver, sourceObject, card, watchers, cardLink);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// Only the card anchor is rendered; the stored link URI, title and type are not shown in
		// this message.
		return this.i18nResolver.getText(locale, "fb.events.card-link-deleted", getCardAnchorTag());
	}
}
