/*
 * Renders the notice that a checklist item on a card changed, naming the card, the item and its
 * checklist.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

public class CardChecklistItemUpdatedEvent extends CardChecklistItemEvent {
	public CardChecklistItemUpdatedEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject,
			final Card card, final Iterable<ArtemisUser> watchers, final CardChecklist cardChecklist,
			final CardChecklistItem cardChecklistItem) {
		super(i18nResolver, sourceObject, card, watchers, cardChecklist, cardChecklistItem);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// The card anchor fills the first placeholder, the item title the second and the checklist
		// title the third. Both titles are HTML-escaped, so a title like 'A<B' appears as
		// 'A&lt;B', while the anchor tag is passed in as ready HTML.
		return this.i18nResolver.getText(
				locale,
				"fb.events.card-checklist-item-updated",
				getCardAnchorTag(),
				StringEscapeUtils.escapeHtml4(cardChecklistItemTitle),
				StringEscapeUtils.escapeHtml4(cardChecklistTitle));
	}
}
