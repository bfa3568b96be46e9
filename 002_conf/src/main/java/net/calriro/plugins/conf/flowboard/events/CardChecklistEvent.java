/*
 * Base class for checklist notifications. It stores the checklist title when the event is built
 * and uses the card-updated setting for checklist events rather than a setting of their own.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardChecklist;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public abstract class CardChecklistEvent extends AggregatableCardEvent {
  protected final String cardChecklistTitle;

  CardChecklistEvent(
      I18nResolver i18nResolver,
      ContentEntityObject contentEntityObject,
      Card card,
      Iterable<ArtemisUser> watchers,
      CardChecklist cardChecklist) {
    super(i18nResolver, contentEntityObject, card, watchers);
    this.cardChecklistTitle = cardChecklist.getTitle();
  }

  @Override
  public boolean isEnabled(Configuration configuration) {
    // With this check, turning off card-updated notifications also silences the created and
    // deleted checklist events that inherit it.
    return configuration.getEventCardUpdated();
  }
}
