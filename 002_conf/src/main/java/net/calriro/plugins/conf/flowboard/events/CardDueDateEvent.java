/*
 * Shared parent of the due-soon and overdue events. It derives from AbstractCardEvent, unlike the
 * comment, link, transition and update events, which extend AggregatableCardEvent, and it only
 * passes its arguments up.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.users.ArtemisUser;

public abstract class CardDueDateEvent extends AbstractCardEvent {
	CardDueDateEvent(
			final I18nResolver i18nResolver,
			final ContentEntityObject sourceObject,
			final Card card,
			final Iterable<ArtemisUser> watchers) {
		super(i18nResolver, sourceObject, card, watchers);
	}
}
