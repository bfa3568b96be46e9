/*
 * Holds the resolver that subclasses use for localized text, plus a creation time in epoch
 * milliseconds taken when the object is built.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.Date;

public abstract class AbstractEvent implements Event {
  protected final I18nResolver i18nResolver;
  private final long created;

  public AbstractEvent(I18nResolver i18nResolver) {
    this.i18nResolver = i18nResolver;
    this.created = new Date().getTime();
  }

  @Override
  public long getCreated() {
    return created;
  }
}
