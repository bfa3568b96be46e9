/*
 * Reports that a user was removed from a card's assignees, gated by its own unassigned flag,
 * separately from the assigned one.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class UserUnassignedFromCardEvent extends CardAssigneeEvent {
	public UserUnassignedFromCardEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject,
			final Card card, final Iterable<ArtemisUser> watchers, final ArtemisUser assignee) {
		super(i18nResolver, sourceObject, card, watchers, assignee);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// The assignee link is the first argument and the card anchor the second, the same order
		// as the assigned event; neither is escaped at this point.
		return this.i18nResolver.getText(
				locale,
				"fb.events.user-unassigned-from-card",
				this.assignee.getLinkHtml(),
				getCardAnchorTag());
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		return configuration.getEventCardUnassigned();
	}
}
