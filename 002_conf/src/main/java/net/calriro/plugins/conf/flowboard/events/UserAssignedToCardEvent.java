/*
 * Reports that a user was assigned to a card, naming both the user and the card; the assignee
 * comes from the field inherited from CardAssigneeEvent.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class UserAssignedToCardEvent extends CardAssigneeEvent {
	public UserAssignedToCardEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject,
			final Card card, final Iterable<ArtemisUser> watchers, final ArtemisUser assignee) {
		super(i18nResolver, sourceObject, card, watchers, assignee);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// The placeholder order differs from the card-only messages: the assignee's link HTML
		// comes first and the card anchor second, and both are inserted as produced, without
		// escaping here.
		return this.i18nResolver.getText(
				locale,
				"fb.events.user-assigned-to-card",
				this.assignee.getLinkHtml(),
				getCardAnchorTag());
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		return configuration.getEventCardAssigned();
	}
}
