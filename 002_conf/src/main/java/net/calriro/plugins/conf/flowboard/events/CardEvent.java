package net.calriro.plugins.conf.flowboard.events;

import net.calriro.plugins.conf.flowboard.db.Configuration;

/**
 * Card-scoped events; each implementation picks the configuration switch that gates it.
 */
public interface CardEvent extends Event {

	/**
	 * Gets the id of the card associated with this event.
	 */
	int getCardId();

	/**
	 * Returns whether this event is enabled in the given configuration.
	 * @param configuration Artemis configuration
	 */
	boolean isEnabled(Configuration configuration);
}
