/*
 * Keeps the link's URI, title and type for subclasses to render, and ties link events to the
 * card-updated configuration flag unless a subclass overrides isEnabled.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.message.I18nResolver;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

/**
 * Base class for all card link related events
 */
public abstract class CardLinkEvent extends AggregatableCardEvent {
	protected final String linkUri;
	protected final String linkTitle;
	protected final String linkType;

	/**
	 * All three values are read here, so cardLink must not be null, and the rendered text later
	 * reflects the link as it was at this moment.
	 */
	CardLinkEvent(final I18nResolver i18nResolver, final ContentEntityObject sourceObject, final Card card,
			final Iterable<ArtemisUser> watchers, final CardLink cardLink) {
		super(i18nResolver, sourceObject, card, watchers);
		this.linkUri = cardLink.getUri();
		this.linkTitle = cardLink.getTitle();
		this.linkType = cardLink.getType();
	}

	@Override
	public boolean isEnabled(final Configuration configuration) {
		return configuration.getEventCardUpdated();
	}
}
