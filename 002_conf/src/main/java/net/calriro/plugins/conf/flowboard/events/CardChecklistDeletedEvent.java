/*
 * Notification for a removed checklist. The localized "fb.events.card-checklist-deleted" text gets
 * the card link and the HTML-escaped checklist title. Sending follows the card-updated check
 * inherited from CardChecklistEvent.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

public class CardChecklistDeletedEvent extends CardChecklistEvent {
  public CardChecklistDeletedEvent(
      I18nResolver i18nResolver,
      ContentEntityObject contentEntityObject,
      Card card,
      Iterable<ArtemisUser> watchers,
      CardChecklist cardChecklist) {
    super(i18nResolver, contentEntityObject, card, watchers, cardChecklist);
  }

  @Override
  public String getActionHtml(Locale locale) {
    // The checklist title was captured when the event was built, so the message can still name a
    // checklist that no longer exists.
    return i18nResolver.getText(
        locale,
        "fb.events.card-checklist-deleted",
        new Serializable[] {getCardAnchorTag(), StringEscapeUtils.escapeHtml4(cardChecklistTitle)});
  }
}
