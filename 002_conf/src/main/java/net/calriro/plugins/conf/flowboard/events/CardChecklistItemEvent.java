/*
 * Captures a checklist item's title, its checklist's title and the item's completion flag when the
 * event is built, so that subclasses can render them. Every such event is switched on or off by
 * the card-updated setting of the configuration.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

/**
 * Base class for all card checklist item related events
 */
public abstract class CardChecklistItemEvent extends AggregatableCardEvent {
	protected final String cardChecklistTitle;
	protected final String cardChecklistItemTitle;
	protected final boolean cardChecklistItemCompleted;

	/**
	 * Package-private, so only classes in this package can extend it. Both checklist arguments are
	 * dereferenced at once, so neither may be null.
	 */
	CardChecklistItemEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject, final Card card,
			final Iterable<ArtemisUser> watchers, final CardChecklist cardChecklist,
			final CardChecklistItem cardChecklistItem) {
		super(i18nResolver, sourceObject, card, watchers);
		this.cardChecklistTitle = cardChecklist.getTitle();
		this.cardChecklistItemTitle = cardChecklistItem.getTitle();
		this.cardChecklistItemCompleted = cardChecklistItem.getCompleted();
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		return configuration.getEventCardUpdated();
	}
}
