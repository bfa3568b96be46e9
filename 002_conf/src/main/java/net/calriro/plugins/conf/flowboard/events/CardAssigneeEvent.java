/*
 * Adds the assignee to the card event data for subclasses to use. It implements neither the
 * message nor the enabled check, so it stays abstract.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.users.ArtemisUser;

public abstract class CardAssigneeEvent extends AggregatableCardEvent {
  protected final ArtemisUser assignee;

  CardAssigneeEvent(
      I18nResolver i18nResolver,
      ContentEntityObject contentEntityObject,
      Card card,
      Iterable<ArtemisUser> watchers,
      ArtemisUser assignee) {
    super(i18nResolver, contentEntityObject, card, watchers);
    this.assignee = assignee;
  }
}
