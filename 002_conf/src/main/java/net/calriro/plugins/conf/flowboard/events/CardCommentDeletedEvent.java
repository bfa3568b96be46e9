/*
 * Reports the removal of a comment from a card, gated by a configuration flag of its own.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardCommentDeletedEvent extends CardCommentEvent {
	public CardCommentDeletedEvent(
			final I18nResolver i18nResolver,
			final ContentEntityObject sourceObject,
			final Card card,
			final Iterable<ArtemisUser> watchers,
			final CardComment cardComment) {
		super(i18nResolver, sourceObject, card, watchers, cardComment);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// The message names only the card, through its anchor tag; nothing from the deleted
		// comment's text is included.
		return this.i18nResolver.getText(locale, "fb.events.card-comment-deleted", getCardAnchorTag());
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		// Only the comment-deleted flag decides; the card-updated flag has no effect on this
		// event.
		return configuration.getEventCardCommentDeleted();
	}
}
