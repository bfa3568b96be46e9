/*
 * Base class for card notification events. The constructor copies the page path, card id, title
 * and URL fragment when the event is built, so later changes to the card do not alter the event.
 * Subclasses provide the message text and isEnabled. getCardAnchorTag builds the card link that
 * the messages embed, and notifyUsers returns the watchers only when the configuration enables the
 * event.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Lists;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

public abstract class AbstractCardEvent extends AbstractEvent implements CardEvent {
  private final String pageUrlPath;
  private final int cardId;
  private final String cardTitle;
  private final String cardUrlFragment;
  private final Iterable<ArtemisUser> watchers;

  AbstractCardEvent(
      I18nResolver i18nResolver,
      ContentEntityObject contentEntityObject,
      Card card,
      Iterable<ArtemisUser> watchers) {
    super(i18nResolver);

    this.pageUrlPath = contentEntityObject.getUrlPath();
    this.cardId = card.getID();
    this.cardTitle = card.getTitle();
    this.cardUrlFragment = Card.getUrlFragment(card);
    this.watchers = watchers;
  }

  @Override
  public int getCardId() {
    return cardId;
  }

  String getCardAnchorTag() {
    // The base URL is read from the global settings each time the link is built, not when the
    // event is created.
    String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
    String cardUrl = baseUrl + pageUrlPath + cardUrlFragment;

    // The card title is HTML-escaped before it goes into the anchor text, and the link opens in a
    // new tab.
    return "<a href='"
        + cardUrl
        + "' target='_blank'>"
        + StringEscapeUtils.escapeHtml4(cardTitle)
        + "</a>";
  }

  @Override
  public Iterable<ArtemisUser> notifyUsers(Configuration configuration) {
    // A disabled event returns a new empty list rather than null.
    return isEnabled(configuration) ? watchers : Lists.newArrayList();
  }
}
