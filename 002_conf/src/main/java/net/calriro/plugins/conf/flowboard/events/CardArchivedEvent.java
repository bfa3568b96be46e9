/*
 * Notification for an archived card. The message is the "fb.events.card-archived" text in the
 * given locale, with the card link as its only parameter. The event is sent only when the
 * configuration's card-archived setting is on.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public class CardArchivedEvent extends AggregatableCardEvent {
  public CardArchivedEvent(
      I18nResolver i18nResolver,
      ContentEntityObject contentEntityObject,
      Card card,
      Iterable<ArtemisUser> watchers) {
    super(i18nResolver, contentEntityObject, card, watchers);
  }

  @Override
  public String getActionHtml(Locale locale) {
    return i18nResolver.getText(
        locale, "fb.events.card-archived", new Serializable[] {getCardAnchorTag()});
  }

  @Override
  public boolean isEnabled(Configuration configuration) {
    // This event has its own setting, separate from the card-updated setting that checklist events
    // use.
    return configuration.getEventCardArchived();
  }
}
