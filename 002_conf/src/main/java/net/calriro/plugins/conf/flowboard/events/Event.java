package net.calriro.plugins.conf.flowboard.events;

import java.util.ArrayList;
import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.users.ArtemisUser;

public interface Event {

	/**
	 * Gets the time when this event was created.
	 */
	long getCreated();

	/**
	 * Gets an HTML summary of the event.
	 */
	String getActionHtml(final Locale locale);

	/**
	 * Gets the users that should be notified about this event.
	 */
	default Iterable<ArtemisUser> notifyUsers(Configuration configuration) {
		// Default notifies nobody: a new empty list is returned on each call, so implementations
		// without an override send no notifications.
		return new ArrayList<>();
	}
}
