/*
 * Adds no state or behaviour to AbstractCardEvent and only passes its constructor arguments
 * through, so card events that extend it differ from other card events by type alone.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.users.ArtemisUser;

public abstract class AggregatableCardEvent extends AbstractCardEvent {
  AggregatableCardEvent(
      I18nResolver i18nResolver,
      ContentEntityObject contentEntityObject,
      Card card,
      Iterable<ArtemisUser> watchers) {
    super(i18nResolver, contentEntityObject, card, watchers);
  }
}
