/*
 * Records the titles of the list a card left and the list it entered, then renders them with the
 * card anchor. Transitions are enabled by the general card-updated flag.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.List;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

/**
 * An event for a card being transitioned from one list to another list.
 */
public class CardTransitionedEvent extends AggregatableCardEvent {
	private final String fromListTitle;
	private final String toListTitle;

	/**
	 * Both lists are dereferenced here, so neither may be null.
	 */
	public CardTransitionedEvent(
			final I18nResolver i18nResolver,
			final ContentEntityObject sourceObject,
			final Card card,
			final Iterable<ArtemisUser> watchers,
			final List fromList,
			final List toList) {
		super(i18nResolver, sourceObject, card, watchers);
		this.fromListTitle = fromList.getTitle();
		this.toListTitle = toList.getTitle();
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// The card anchor comes first, then the escaped source list title, then the escaped target
		// list title; titles such as 'To do' and 'Done' pass through unchanged because they hold
		// no markup characters.
		return this.i18nResolver.getText(
				locale,
				"fb.events.card-transitioned",
				getCardAnchorTag(),
				StringEscapeUtils.escapeHtml4(fromListTitle),
				StringEscapeUtils.escapeHtml4(toListTitle));
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		return configuration.getEventCardUpdated();
	}
}
