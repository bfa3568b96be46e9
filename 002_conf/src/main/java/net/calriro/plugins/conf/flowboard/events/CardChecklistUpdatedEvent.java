/*
 * Renders the notice that a card's checklist changed, using the checklist title held in the field
 * inherited from CardChecklistEvent.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

public class CardChecklistUpdatedEvent extends CardChecklistEvent {
	public CardChecklistUpdatedEvent(
			final I18nResolver i18nResolver,
			final ContentEntityObject sourceObject,
			final Card card,
			final Iterable<ArtemisUser> watchers,
			final CardChecklist cardChecklist) {
		super(i18nResolver, sourceObject, card, watchers, cardChecklist);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		// Only two values fill the message: the card anchor, as ready HTML, and the checklist
		// title, which is HTML-escaped so that markup characters in it show as text rather than
		// tags.
		return this.i18nResolver.getText(
				locale,
				"fb.events.card-checklist-updated",
				getCardAnchorTag(),
				StringEscapeUtils.escapeHtml4(cardChecklistTitle));
	}
}
