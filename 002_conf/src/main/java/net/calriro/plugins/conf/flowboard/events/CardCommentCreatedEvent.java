/*
 * Reports a new comment on a card, switched by its own configuration flag rather than the general
 * card-updated one.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardCommentCreatedEvent extends CardCommentEvent {
	public CardCommentCreatedEvent(
			final I18nResolver i18nResolver,
			final ContentEntityObject sourceObject,
			final Card card,
			final Iterable<ArtemisUser> watchers,
			final CardComment cardComment) {
		super(i18nResolver, sourceObject, card, watchers, cardComment);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// Only the card anchor fills the message; the stored comment itself is not rendered here.
		return this.i18nResolver.getText(locale, "fb.events.card-comment-created", getCardAnchorTag());
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		// The result depends only on the comment-created flag; the card-updated flag plays no part
		// in this check.
		return configuration.getEventCardCommentCreated();
	}
}
