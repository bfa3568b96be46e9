/*
 * Notification for a checklist item marked complete. The localized
 * "fb.events.card-checklist-item-completed" text gets three parameters in this order: the card
 * link, the escaped item title and the escaped checklist title. The message's placeholders must
 * follow that order.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItem;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

public class CardChecklistItemCompletedEvent extends CardChecklistItemEvent {
  public CardChecklistItemCompletedEvent(
      I18nResolver i18nResolver,
      ContentEntityObject contentEntityObject,
      Card card,
      Iterable<ArtemisUser> watchers,
      CardChecklist cardChecklist,
      CardChecklistItem cardChecklistItem) {
    super(
        i18nResolver, contentEntityObject, card, watchers, cardChecklist, cardChecklistItem);
  }

  @Override
  public String getActionHtml(Locale locale) {
    // Both titles are HTML-escaped, while the card link is already markup and is passed without
    // escaping.
    return i18nResolver.getText(
        locale,
        "fb.events.card-checklist-item-completed",
        new Serializable[] {
          getCardAnchorTag(),
          StringEscapeUtils.escapeHtml4(cardChecklistItemTitle),
          StringEscapeUtils.escapeHtml4(cardChecklistTitle)
        });
  }
}
