/*
 * Holds the comment that a comment event concerns, and passes the card, source object and watchers
 * on to AggregatableCardEvent.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardComment;
import net.calriro.plugins.conf.users.ArtemisUser;

/**
 * Base class for all card comment related events
 */
public abstract class CardCommentEvent extends AggregatableCardEvent {
	/**
	 * Keeps the CardComment reference itself rather than copying out fields, unlike the checklist
	 * item and link bases.
	 */
	protected final CardComment cardComment;

	CardCommentEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject, final Card card,
			final Iterable<ArtemisUser> watchers, final CardComment cardComment) {
		super(i18nResolver, sourceObject, card, watchers);
		this.cardComment = cardComment;
	}
}
